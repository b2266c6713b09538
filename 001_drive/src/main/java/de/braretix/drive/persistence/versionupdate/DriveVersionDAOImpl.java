/*
 * Persists drive versions and their update processes through the MyBatis mapper, and reads them
 * back as immutable collections. Inserting a version runs in one transaction. The version row is
 * written first and its generated key is read. Only then is each process stamped with a random
 * process ID and the new version ID, and inserted. Reads and the status update call the mapper
 * directly and open no transaction of their own here.
 */
package de.braretix.drive.persistence.versionupdate;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.versionupdate.model.DriveVersionBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionId;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessStatus;
import de.braretix.drive.common.versionupdate.model.UpdateProcessId;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DriveVersionDAOImpl implements DriveVersionDAO {

    private final DriveVersionMapper _mapper;
    private final TransactionSupport _transactionSupport;

    @Autowired
    public DriveVersionDAOImpl(final DriveVersionMapper driveVersionMapper, final TransactionSupport transactionSupport) {
        _mapper = driveVersionMapper;
        _transactionSupport = transactionSupport;
    }

    @Override
    public DriveVersionId insertVersion(final String driveVersion, final Iterable<DriveVersionUpdateProcessBO> processes) {
        return _transactionSupport.doInTransaction(() -> {
            final VersionCreateModel createModel = new VersionCreateModel(driveVersion);
            _mapper.insert(createModel);
            // Flushing pending batch statements makes the version insert run now, so MyBatis can
            // write the generated key into createModel before getId reads it below.
            _transactionSupport.flushBatchStatements();
            final DriveVersionId versionId = new DriveVersionId(createModel.getId());
            // The caller's process objects are changed in place, so they carry their new IDs
            // afterwards. Every process is stamped before any of them is inserted.
            processes.forEach(process -> {
                process.setProcessId(UpdateProcessId.random());
                process.setDriveVersionId(versionId);
            });
            processes.forEach(_mapper::insertProcess);
            return versionId;
        });
    }

    @Override
    public DriveVersionBO getLatestVersion() {
        return _mapper.getLastestVersion();
    }

    @Override
    public void updateProcessStatus(final UpdateProcessId processId, final DriveVersionUpdateProcessStatus status) {
        _mapper.updateProcess(processId, status);
    }

    @Override
    public ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO> getLatestCompletedProcessesVersions() {
        // Copying hands callers an immutable snapshot. ImmutableMap.copyOf throws if the mapper
        // result holds a null key or value.
        return ImmutableMap.copyOf(_mapper.getLatestCompletedProcessesVersions());
    }

    @Override
    public ImmutableList<DriveVersionUpdateProcessBO> getProcessesForVersion(final DriveVersionId versionId, final DriveVersionUpdateProcessStatus status) {
        return ImmutableList.copyOf(_mapper.getProcessesForVersion(versionId, status));
    }
}
