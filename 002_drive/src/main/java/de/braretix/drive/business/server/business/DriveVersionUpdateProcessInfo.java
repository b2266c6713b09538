package de.braretix.drive.business.server.business;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

public interface DriveVersionUpdateProcessInfo {

    UpdateProcessorType getProcessorType();

    /**
     * internal version for update processor to handle versions of processors itself. Might be useful for
     * {@link UpdateBehaviour#always()}
     * 
     * @return the version of the update processor to detect if this update processor has been executed and all
     *         corresponding targets have been reached
     */
    default int getProcessorVersion() {
        // Raising this value makes a once-for-version processor run again, because a lower
        // completed version counts as not yet applied.
        return 0;
    }

    default String asVersionString() {
        // Used in log lines to name a process together with its processor version.
        return MoreObjects.toStringHelper(getProcessorType()).add("v", getProcessorVersion()).toString();
    }
}
