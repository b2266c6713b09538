package de.braretix.drive.common.file.model;

import com.google.common.collect.ImmutableSet;

/**
 * Only ERROR and UNSUPPORTED belong to ERRONEOUS_STATUS. QUEUED, PROCESSING, NOT_AVAILABLE and
 * DELETED stay outside that set.
 */
public enum FilePreviewStatus {

    /**
     * The preview for the file is queued and should be available later.
     */
    QUEUED,
    /**
     * The preview is present and the metadata should point to the correct location.
     */
    PRESENT,
    /**
     * The preview is being processed, it may or may not be present later. Check again later.
     */
    PROCESSING,
    /**
     * An error happened while preview generation. The preview cannot be generated at
     * this time.
     */
    ERROR,
    /**
     * Preview generation not supported for the given file. This is a final state.
     */
    UNSUPPORTED,
    /**
     * Preview is not available since it has not been generated yet.
     */
    NOT_AVAILABLE,
    /**
     * The preview of an outdated file version was deleted from the conversion service.
     */
    DELETED;

    /**
     * The states in which no preview can be had.
     */
    public static final ImmutableSet<FilePreviewStatus> ERRONEOUS_STATUS = ImmutableSet.of(ERROR, UNSUPPORTED);

}
