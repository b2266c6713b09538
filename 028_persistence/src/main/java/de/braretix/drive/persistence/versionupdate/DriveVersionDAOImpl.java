/*
 * Stores drive versions and their update processes through DriveVersionMapper. Inserting a version
 * runs in one transaction: it inserts the version, flushes so that the generated id can be read,
 * stamps every given process with a fresh random id and that version id, and then inserts each
 * process. The read methods wrap the mapper's lists and maps in Guava immutable copies, while the
 * latest-version lookup returns the mapper's nullable result as it is.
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

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DriveVersionDAOImpl implements DriveVersionDAO {
  private final DriveVersionMapper _mapper;
  private final TransactionSupport _transactionSupport;

  @Autowired
  public DriveVersionDAOImpl(DriveVersionMapper driveVersionMapper, TransactionSupport transactionSupport) {
    _mapper = driveVersionMapper;
    _transactionSupport = transactionSupport;
  }

  @SuppressWarnings("null")
  @Override
  public DriveVersionId insertVersion(String driveVersion, Iterable<DriveVersionUpdateProcessBO> processes) {

    // The callback always returns a non-null version id, so the null check in doInTransaction
    // never fires here.
    final DriveVersionId driveVersionId = _transactionSupport.doInTransaction(() -> {
      final VersionCreateModel createModel = new VersionCreateModel(driveVersion);
      _mapper.insert(createModel);
      // The flush must come before getId, so that the pending insert has executed and its
      // generated key has been stored in createModel.
      _transactionSupport.flushBatchStatements();
      final DriveVersionId versionId = new DriveVersionId(createModel.getId());

      // The caller's process objects are changed in place. processes is iterated twice, so the
      // Iterable must yield the same objects on each pass.
      processes.forEach(p -> {
        p.setProcessId(UpdateProcessId.random());
        p.setDriveVersionId(versionId);
      });

      // Each insert reads the process id and version id set in the loop above. If one insert
      // fails, doInTransaction sees the exception and the version insert is part of the same
      // transaction.
      processes.forEach(_mapper::insertProcess);

      return versionId;
    });

    return driveVersionId;
  }

  @CheckForNull
  @Override
  public DriveVersionBO getLatestVersion() {
    // Returns null when drive_version has no rows.
    return _mapper.getLastestVersion();
  }

  @Override
  public void updateProcessStatus(UpdateProcessId processId, DriveVersionUpdateProcessStatus status) {
    _mapper.updateProcess(processId, status);
  }
  
  @SuppressWarnings("null")
  @Nonnull
  @Override
  public ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO> getLatestCompletedProcessesVersions(){
    // Each processor type maps to its COMPLETE process from the highest version in which that type
    // completed.
    return ImmutableMap.copyOf(_mapper.getLatestCompletedProcessesVersions());
  }

  @SuppressWarnings("null")
  @Override
  public ImmutableList<DriveVersionUpdateProcessBO> getProcessesForVersion(DriveVersionId versionId, DriveVersionUpdateProcessStatus status) {
    // The mapper returns rows ordered by process id. A null status would drop the status filter in
    // the mapper's SQL.
    return ImmutableList.copyOf(_mapper.getProcessesForVersion(versionId, status));
  }

}
