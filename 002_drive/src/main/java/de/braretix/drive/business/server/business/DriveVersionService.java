package de.braretix.drive.business.server.business;

/**
 * Update processors are collected through register and then picked from by
 * checkDriveVersionUpdate.
 */
public interface DriveVersionService {

    /**
     * will be called from {@link de.braretix.drive.business.server.business.impl.DriveVersionUpdateBeanPostProcessor}
     * during start up of the server process
     */
    void register(final DriveVersionUpdateProcessor updateProcessor);

    /**
     * determines the version to process and starts handling its required update processes asynchronously
     */
    void checkDriveVersionUpdate();
}
