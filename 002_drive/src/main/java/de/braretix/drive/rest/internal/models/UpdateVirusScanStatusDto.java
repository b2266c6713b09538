/*
 * Request body holding a new virus scan status, bound to the required JSON property status on both
 * the record component and its accessor.
 */
package de.braretix.drive.rest.internal.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.braretix.drive.common.file.model.VirusScanStatus;

public record UpdateVirusScanStatusDto(
        @JsonProperty(value = "status", required = true)
        VirusScanStatus status
) {
    @JsonProperty(value = "status", required = true)
    public VirusScanStatus status() {
        return status;
    }
}
