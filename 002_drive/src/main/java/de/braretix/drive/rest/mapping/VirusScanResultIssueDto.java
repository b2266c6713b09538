/*
 * Describes one file version with a virus scan issue for JSON output. A second constructor accepts
 * domain types and reduces them to the plain forms stored in the record.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

/**
 * With ALWAYS inclusion, null components such as a missing signature code are written as JSON null
 * instead of being dropped.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public record VirusScanResultIssueDto(
        DocumentVersionId id,
        DocumentId documentId,
        String fileName,
        VirusScanStatus status,
        @Nullable
        String virusSignatureCode,
        Long uploadedAt,
        String uploadedBy,
        @Nullable
        Long statusUpdatedAt,
        @Nullable
        String statusUpdatedBy
) {

    public VirusScanResultIssueDto(
            DocumentVersionId id,
            DocumentId documentId,
            String fileName,
            VirusScanStatus status,
            @Nullable
            String virusSignatureCode,
            Instant uploadedAt,
            PersonId uploadedBy,
            @Nullable
            Instant statusUpdatedAt,
            @Nullable
            PersonId statusUpdatedBy
    ) {
        // Instants become whole epoch seconds and lose their sub-second part, so a time 90.75
        // seconds after the epoch is stored as 90. Persons become their permission role text.
        // uploadedAt and uploadedBy are dereferenced directly, while the two status-update values
        // pass null through.
        this(
                id,
                documentId,
                fileName,
                status,
                virusSignatureCode,
                uploadedAt.getEpochSecond(),
                uploadedBy.asPermissionRole().asString(),
                statusUpdatedAt != null
                        ? statusUpdatedAt.getEpochSecond() : null,
                statusUpdatedBy != null
                        ? statusUpdatedBy.asPermissionRole().asString() : null
        );
    }
}
