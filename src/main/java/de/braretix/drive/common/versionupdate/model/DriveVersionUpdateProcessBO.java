/*
 * One update process: which processor type runs, at which processor version and in which status.
 * Once known, it also holds the drive version id and process id it belongs to. Type, status and
 * processor version are fixed at construction. The two ids can start null and are set later
 * through setters, so their getters may return null.
 */
package de.braretix.drive.common.versionupdate.model;

import com.google.common.base.MoreObjects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/** An update process to run for a drive version (table version_update_process). */
@ParametersAreNonnullByDefault
public class DriveVersionUpdateProcessBO {

  /**
   * Not final: set after construction, when the process is tied to a stored drive version.
   */
  private DriveVersionId _driveVersionId;
  private UpdateProcessId _processId;
  private final UpdateProcessorType _processorType;
  private final DriveVersionUpdateProcessStatus _status;
  private final int _processorVersion;

  public DriveVersionUpdateProcessBO(UpdateProcessorType processorType, DriveVersionUpdateProcessStatus status,
      int processorVersion) {
    // For a process not yet stored; both ids stay null until the setters fill them.
    this(null, null, processorType, status, processorVersion);
  }

  public DriveVersionUpdateProcessBO(@Nullable DriveVersionId driveVersionId, @Nullable UpdateProcessId processId,
      UpdateProcessorType processorType, DriveVersionUpdateProcessStatus status, int processorVersion) {
    _driveVersionId = driveVersionId;
    _processId = processId;
    _processorType = processorType;
    _status = status;
    _processorVersion = processorVersion;
  }

  /**
   * Null until the drive version is assigned.
   */
  @CheckForNull
  public DriveVersionId getDriveVersionId() {
    return _driveVersionId;
  }

  public void setDriveVersionId(DriveVersionId driveVersionId) {
    _driveVersionId = driveVersionId;
  }

  @CheckForNull
  public UpdateProcessId getProcessId() {
    return _processId;
  }

  public void setProcessId(UpdateProcessId processId) {
    _processId = processId;
  }

  @Nonnull
  public UpdateProcessorType getProcessorType() {
    return _processorType;
  }

  @Nonnull
  public DriveVersionUpdateProcessStatus getStatus() {
    return _status;
  }

  public int getProcessorVersion() {
    return _processorVersion;
  }

  @Override
  public String toString() {
    // Ids not yet set are printed as null.
    return MoreObjects.toStringHelper(this).add("driveVersionId", _driveVersionId).add("processId", _processId)
        .add("processorType", _processorType).add("status", _status).add("processorVersion", _processorVersion)
        .toString();
  }
}
