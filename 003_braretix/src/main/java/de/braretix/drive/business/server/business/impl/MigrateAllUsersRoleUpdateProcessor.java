/*
 * Update processor that migrates every user's role through the shares service, gated on the People
 * service. Its preconditions require the People service to report the same version as the latest
 * stored drive version, ignoring the build number, and its status endpoint to answer. The version
 * service decides whether it runs for a new version through the behaviour returned by
 * getUpdateBehaviour.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.PeopleApiConnector;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.versionupdate.model.DriveVersionBO;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.drive.persistence.versionupdate.DriveVersionDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MigrateAllUsersRoleUpdateProcessor implements DriveVersionUpdateProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(MigrateAllUsersRoleUpdateProcessor.class);

    /**
     * Key under which the version service registers this processor and tracks its process rows.
     */
    private static final UpdateProcessorType UPDATE_PROCESSOR_TYPE =
        new UpdateProcessorType("MIGRATE_ALL_USERS_ROLE");

    private final SharesService _sharesService;
    private final PeopleApiConnector _peopleApiConnector;
    private final DriveVersionDAO _driveVersionDAO;

    @Autowired
    public MigrateAllUsersRoleUpdateProcessor(
            final SharesService sharesService,
            final PeopleApiConnector peopleApiConnector,
            final DriveVersionDAO driveVersionDAO) {
        _sharesService = sharesService;
        _peopleApiConnector = peopleApiConnector;
        _driveVersionDAO = driveVersionDAO;
    }

    @Override
    public boolean preconditionsMet() {
        // Availability is checked only after the versions match. A failing version request is
        // thrown rather than turned into false; in the version service's runnable it is logged and
        // retried.
        return isSameVersion() && _peopleApiConnector.available();
    }

    private boolean isSameVersion() {
        DriveVersionBO latestVersion = _driveVersionDAO.getLatestVersion();
        String peopleVersion = _peopleApiConnector.getPeopleVersion();
        if (peopleVersion == null) {
            LOG.error(
                "Couldn't retrieve People version. Assume it's not the same version. MigrateAllUsersRoleUpdateProcessor probably wont run.");
            return false;
        }

        // Returns false when no drive version is stored.
        return latestVersion != null && latestVersion.compareWithoutBuildNumber(peopleVersion) == 0;
    }

    @Override
    public UpdateProcessorType getProcessorType() {
        return UPDATE_PROCESSOR_TYPE;
    }

    @Override
    public UpdateBehaviour getUpdateBehaviour() {
        // A new behaviour object is built on every call, tied to the fixed version string.
        return UpdateBehaviour.onceForVersion(this, "11.11.0");
    }

    @Override
    public void process() {
        _sharesService.migrateAllUsersRole();
    }

}
