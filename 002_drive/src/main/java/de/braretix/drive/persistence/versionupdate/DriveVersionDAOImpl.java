/*
 * Persists versions and their update processes through DriveVersionMapper. insertVersion runs
 * inside one TransactionSupport transaction, so the version row and its process rows commit or
 * roll back together. The read methods copy the mapper's results into Guava immutable collections.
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

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DriveVersionDAOImpl implements DriveVersionDAO {

  private final DriveVersionMapper _mapper;
  private final TransactionSupport _transactionSupport;


  @Autowired
  public DriveVersionDAOImpl(DriveVersionMapper driveVersionMapper,
                             TransactionSupport transactionSupport) {
    _mapper = driveVersionMapper;
    _transactionSupport = transactionSupport;
  }

  @Override
  public DriveVersionId insertVersion(String driveVersion, Iterable<DriveVersionUpdateProcessBO> processes) {
    // versionId is never null, so the null-result check of doInTransaction does not fire here.
    return _transactionSupport.doInTransaction(() -> {
      VersionCreateModel createModel = new VersionCreateModel(driveVersion);
      _mapper.insert(createModel);
      // Until the pending insert is flushed, the model's id may still be the default 0, which
      // would give the processes a wrong version id.
      _transactionSupport.flushBatchStatements(); // to get ID for createModel
      var versionId = new DriveVersionId(createModel.getId());
      // Mutates the caller's objects: each process gets a fresh random id and the new version id,
      // both of which insertProcess reads. Because the Iterable is walked twice, it must support
      // repeated iteration.
      processes.forEach(p -> {
        p.setProcessId(UpdateProcessId.random());
        p.setDriveVersionId(versionId);
      });
      processes.forEach(_mapper::insertProcess);
      return versionId;
    });
  }

  @Override
  public @Nullable DriveVersionBO getLatestVersion() {
    // Null when drive_version has no rows.
    return _mapper.getLastestVersion();
  }

  @Override
  public void updateProcessStatus(UpdateProcessId processId, DriveVersionUpdateProcessStatus status) {
    _mapper.updateProcess(processId, status);
  }

  @Override
  public ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO> getLatestCompletedProcessesVersions() {
    // Empty when no process has status COMPLETE.
    return ImmutableMap.copyOf(_mapper.getLatestCompletedProcessesVersions());
  }

  @Override
  public ImmutableList<DriveVersionUpdateProcessBO> getProcessesForVersion(DriveVersionId versionId,
                                                                           @Nullable DriveVersionUpdateProcessStatus status) {
    // Keeps the mapper's ascending order by process id.
    return ImmutableList.copyOf(_mapper.getProcessesForVersion(versionId, status));
  }
}
