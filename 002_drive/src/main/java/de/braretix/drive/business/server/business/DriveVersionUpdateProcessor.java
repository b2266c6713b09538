package de.braretix.drive.business.server.business;

/**
 * interface to offer the DriveVersionService from de.braretix.drive.business.server.business package to lookup
 * update processes to handle
 */
public interface DriveVersionUpdateProcessor extends DriveVersionUpdateProcessInfo {

    UpdateBehaviour getUpdateBehaviour();

    /**
     * Returning false leaves the process REQUIRED, and the service tries it again every 30
     * seconds.
     */
    default boolean preconditionsMet() {
        return true;
    }

    /**
     * Called on the service's single update thread.
     */
    void process();

    default void register(final DriveVersionService driveVersionService) {
        driveVersionService.register(this);
    }

}
