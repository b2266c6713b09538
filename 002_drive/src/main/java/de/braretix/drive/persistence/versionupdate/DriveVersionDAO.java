/*
 * Interface for storing versions and the update processes recorded for each version. It covers
 * creating a version together with its processes, changing a process status, and reading three
 * things: the latest version, the processes of one version, and the latest completed process per
 * processor type.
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

import org.jspecify.annotations.Nullable;

public interface DriveVersionDAO {

  @Nullable DriveVersionBO getLatestVersion();

  /**
   * Returns the generated id of the new version, under which the given processes are stored.
   */
  DriveVersionId insertVersion(String driveVersion,
      Iterable<DriveVersionUpdateProcessBO> processes);

  void updateProcessStatus(
      UpdateProcessId processId,
      DriveVersionUpdateProcessStatus status);

  ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO> getLatestCompletedProcessesVersions();

  /**
   * A null status returns the version's processes of every status.
   */
  ImmutableList<DriveVersionUpdateProcessBO> getProcessesForVersion(DriveVersionId versionId,
      @Nullable DriveVersionUpdateProcessStatus status);
}
