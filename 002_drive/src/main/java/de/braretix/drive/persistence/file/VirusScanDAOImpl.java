/*
 * Spring repository that delegates to VirusScanMapper. It wraps the storage id in a create object
 * for requests, skips deletes with an empty set, and turns a limit into RowBounds.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanBo;
import de.braretix.drive.common.file.model.VirusScanCreateBo;
import de.braretix.drive.common.file.model.VirusScanUpdateStatusBo;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.RowBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class VirusScanDAOImpl implements VirusScanDAO {

    private final VirusScanMapper _virusScanMapper;

    @Autowired
    public VirusScanDAOImpl(final VirusScanMapper virusScanMapper) {
        _virusScanMapper = virusScanMapper;
    }

    @Override
    public void addVirusScanRequestIfNotExists(final StorageId storageId) {
        // The create object is built from the storage id alone. The mapper's ON CONFLICT DO
        // NOTHING turns a repeated request into a no-op.
        _virusScanMapper.insertVirusScan(new VirusScanCreateBo(storageId));
    }

    @Override
    public void setVirusScanStatus(final VirusScanBo virusScanBo) {
        _virusScanMapper.setVirusScanResult(virusScanBo);
    }

    @Override
    public void overrideVirusScanStatus(VirusScanUpdateStatusBo statusUpdateBo) {
        _virusScanMapper.overrideVirusScanStatus(statusUpdateBo);
    }

    @Override
    public VirusScanBo findVirusScanStatus(final StorageId storageId) {
        return _virusScanMapper.findVirusScanStatus(storageId);
    }

    @Override
    public void deleteVirusScanStatus(final Set<StorageId> storageIds) {
        // An empty set would expand to an empty IN list in the mapper's DELETE, so nothing is sent
        // in that case.
        if (!storageIds.isEmpty()) {
            _virusScanMapper.deleteVirusScanStatus(storageIds);
        }
    }

    @Override
    public List<StorageId> findAllWithStatusNotScannedLatestFirst(final int limit) {
        // Keeps the first limit rows of the newest-first list. For example, limit 10 with 25
        // NOT_SCANNED rows returns the 10 most recently created.
        return _virusScanMapper.findAllWithStatusNotScannedLatestFirst(new RowBounds(0, limit));
    }

    @Override
    public int countQueuedVirusScans() {
        return _virusScanMapper.countQueuedVirusScans();
    }
}
