/*
 * Records the outcome of one virus scan for one stored object: which storage id was scanned, the
 * resulting status, and an optional scan time.
 */
package de.braretix.drive.common.file.model;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class VirusScanBo {
    private final StorageId _storageId;
    private final VirusScanStatus _virusScanStatus;
    private final Instant _scanDate;

    /**
     * Only scanDate may be null. The other two arguments are stored unchecked.
     */
    public VirusScanBo(StorageId storageId, VirusScanStatus virusScanStatus, @Nullable Instant scanDate) {
        _storageId = storageId;
        _virusScanStatus = virusScanStatus;
        _scanDate = scanDate;
    }

    @Nonnull
    public StorageId getStorageId() {
        return _storageId;
    }

    @Nonnull
    public VirusScanStatus getVirusScanStatus() {
        return _virusScanStatus;
    }

    /**
     * Nullable, so callers must check before using the date.
     */
    @CheckForNull
    public Instant getScanDate() {
        return _scanDate;
    }
}
