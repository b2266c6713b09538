/*
 * Tracks drive versions and the update processes run for each. A version is inserted together with
 * its process list and yields a new id; each process's status is then changed by its process id.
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

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DriveVersionDAO {

    /**
     * May return null, so callers must check before use.
     */
    @CheckForNull
    DriveVersionBO getLatestVersion();

    @Nonnull
    DriveVersionId insertVersion(String threadName, Iterable<DriveVersionUpdateProcessBO> updateProcessTypes);

    void updateProcessStatus(UpdateProcessId updateProcessId, DriveVersionUpdateProcessStatus status);

    /**
     * Keyed by processor type, so the map holds at most one completed process per type.
     */
    @Nonnull
    ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO>
        getLatestCompletedProcessesVersions();

    /**
     * The status argument may be null, as the Nullable annotation allows.
     */
    @Nonnull
    ImmutableList<DriveVersionUpdateProcessBO> getProcessesForVersion(DriveVersionId driveVersionId,
        @Nullable DriveVersionUpdateProcessStatus status);
}
