package de.braretix.drive.business.server.business;

import com.google.common.base.Optional;

import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

public interface UpdateBehaviour {

    /**
     * update logic to check if an {@link DriveVersionUpdateProcessor} which implements this transient processor method
     * {@link UpdateBehaviour#applyForNewVersion(String, UpdateProcessInformationProvider)} must be applied for the new
     * version which has been detected
     * 
     * @param currentVersion
     *            the current runtime version of drive
     * @param latestUpdateProcessesVersions
     *            the latest execution for the given update process to determine if it has already been executed
     * @return <code>true</code> if the corresponding {@link DriveVersionUpdateProcessor} must be applied (regarding its
     *         desired version and information about the latest update processes execution)
     *         <code>false</code> if not
     */
    boolean applyForNewVersion(String currentVersion, UpdateProcessInformationProvider latestUpdateProcessesVersions);

    /**
     * The process runs once per processor version, and only from minVersionToApplyFor on.
     */
    static UpdateBehaviour onceForVersion(final DriveVersionUpdateProcessInfo process, final String minVersionToApplyFor) {
        return new ApplyOnceUpdateBehaviour(process, minVersionToApplyFor);
    }

    /**
     * Asked only when a changed drive version is detected, and then always applies, whatever ran
     * before.
     */
    UpdateBehaviour UPDATE_ALWAYS_ON_PRIMARY = new UpdateBehaviour() {
        @Override
        public boolean applyForNewVersion(final String currentVersion, final UpdateProcessInformationProvider infoProvider) {
            return true;
        }

        @Override
        public boolean equals(final Object other) {
            // Equality by class, so every instance of this anonymous type is equal to the others;
            // hashCode matches this.
            return other != null && other.getClass().equals(this.getClass());
        }

        @Override
        public int hashCode() {
            return this.getClass().getName().hashCode();
        }
    };

    static UpdateBehaviour always() {
        return UPDATE_ALWAYS_ON_PRIMARY;
    }

    /**
     * Gives behaviours the last completed execution for each processor type, or absent when none
     * is recorded.
     */
    public static interface UpdateProcessInformationProvider {

        public Optional<DriveVersionUpdateProcessBO> getLastExecution(final UpdateProcessorType process);
    }
}
