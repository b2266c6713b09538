/*
 * Decides whether one update processor must run for the detected runtime version. It runs when no
 * completed execution is recorded for its type, or the recorded one has a lower processor version,
 * and only once the runtime version has reached a minimum. The version service calls this while it
 * builds the REQUIRED list for a newly detected version.
 */
package de.braretix.drive.business.server.business;

import com.google.common.base.Optional;

import de.braretix.drive.common.versionupdate.model.ComparableVersion;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApplyOnceUpdateBehaviour implements UpdateBehaviour {

    private static final Logger LOG = LoggerFactory.getLogger(ApplyOnceUpdateBehaviour.class);

    private final String _minVersionToApplyFor;
    private final DriveVersionUpdateProcessInfo _process;

    ApplyOnceUpdateBehaviour(final DriveVersionUpdateProcessInfo process, final String minVersionToApplyFor) {
        _process = process;
        _minVersionToApplyFor = minVersionToApplyFor;
    }

    @Override
    public boolean applyForNewVersion(final String currentVersion, final UpdateProcessInformationProvider infoProvider) {

        final Optional<DriveVersionUpdateProcessBO> lastExecution = infoProvider.getLastExecution(_process
                .getProcessorType());

        // Example: the last completed run has processor version 0, the process has version 1, and
        // the minimum "13.6.0" compares at or below the current version, so the result is true.
        // With a recorded version of 1 the result is false whatever the runtime version is.
        final boolean applyForNewVersion = (!lastExecution.isPresent()
                || lastExecution.get().getProcessorVersion() < _process.getProcessorVersion())
                && new ComparableVersion(_minVersionToApplyFor).compareTo(new ComparableVersion(currentVersion)) <= 0;

        if (applyForNewVersion) {
            LOG.info("Update process {} was not executed yet and will be applied for version {}.", _process
                    .asVersionString(), currentVersion);
        }

        return applyForNewVersion;
    }
}
