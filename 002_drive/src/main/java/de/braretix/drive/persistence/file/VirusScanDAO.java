/*
 * Contract for per-storage-id virus scan records: request a scan, store a scan result or a manual
 * status override, look up one record, delete records, and read the NOT_SCANNED backlog and the
 * QUEUED count.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanBo;
import de.braretix.drive.common.file.model.VirusScanUpdateStatusBo;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface VirusScanDAO {

    /**
     * Calling this again for a storage id that already has a record leaves that record unchanged.
     */
    void addVirusScanRequestIfNotExists(StorageId storageId);

    void setVirusScanStatus(VirusScanBo virusScanBo);

    void overrideVirusScanStatus(VirusScanUpdateStatusBo statusUpdateBo);

    /**
     * Null when no record exists for the storage id.
     */
    @Nullable
    VirusScanBo findVirusScanStatus(StorageId storageId);

    void deleteVirusScanStatus(Set<StorageId> storageIds);

    List<StorageId> findAllWithStatusNotScannedLatestFirst(int limit);

    int countQueuedVirusScans();
}
