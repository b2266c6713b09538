/*
 * Lists the stages of a virus scan and groups the stages treated as blocked.
 */
package de.braretix.drive.common.file.model;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public enum VirusScanStatus {
    NOT_SCANNED,
    QUEUED,
    PROCESSING,
    ERROR,
    CLEAN,
    INFECTED;

    /**
     * ERROR and CLEAN are the only stages outside this immutable set.
     */
    public static final Set<VirusScanStatus> BLOCKED_STATUS = ImmutableSet.of(NOT_SCANNED, QUEUED, PROCESSING, INFECTED);
}
