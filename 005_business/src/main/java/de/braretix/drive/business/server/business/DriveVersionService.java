/*
 * Registers version update processors and starts the check that runs those a new server version
 * requires.
 */
package de.braretix.drive.business.server.business;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DriveVersionService
{
	
	public void checkDriveVersionUpdate();
	
	
	
	public void register(DriveVersionUpdateProcessor value);
}
