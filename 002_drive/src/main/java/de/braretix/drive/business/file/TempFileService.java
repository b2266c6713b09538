/*
 * Declares how temporary files, owned by a person and tenant, are created from uploads or copies
 * of existing file versions, moved onto an item as file versions, read, and cleaned up by id, by
 * age, as preview sources, or by removing video teasers.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Instant;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface TempFileService {
    ImmutableMap<TempFileId, ByteSourceWithFilename> addTempFiles(
            Iterable<ByteSourceWithFilename> sources, PersonId personId, TenantId tenantId);

    /**
     * The result is keyed by document id, not by file version.
     */
    ImmutableMap<DocumentId, TempFileId> copyFilesToTempStorage(
            Set<FileVersionBO> fileVersions, PersonId personId, TenantId tenantId);

    /**
     * The result maps each temp file id to a file version on the item; the move runs under the
     * given authorization context.
     */
    ImmutableMap<TempFileId, FileVersionBO> moveTempFilesToItem(
            Set<TempFileId> tempFileIds, ItemId itemId, AuthorizationContext authorizationContext);

    ImmutableMap<TempFileId, TempFileBO> getTempFiles(Set<TempFileId> tempFileIds);

    /**
     * Null when the id is not among the getTempFiles results.
     */
    default @Nullable TempFileBO getTempFile(TempFileId tempFileId) {
        return getTempFiles(ImmutableSet.of(tempFileId)).get(tempFileId);
    }

    void deleteTempFileReferences(Set<TempFileId> tempFileIds);

    void deleteTempfilesOlderThan(Instant cutoff);

    void deletePreviewSources();

    void setVideoTeaser(TempFileBO tempFile, VideoTeaserId videoTeaserId);

    void deleteVideoTeaser(TempFileId tempFileId);
}
