/*
 * Runs the drive version update check once the Spring context is refreshed, with this bean created
 * only after the liquibase bean.
 */
package de.braretix.drive.batch.versionupdate;

import de.braretix.drive.business.server.business.DriveVersionService;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@DependsOn("liquibase") // Making sure this bean is instantiated after liquibase
@ParametersAreNonnullByDefault
public class DriveVersionUpdateCheck {
	private final DriveVersionService _driveVersionService;

	@Autowired
	public DriveVersionUpdateCheck(final DriveVersionService driveVersionService) {
		_driveVersionService = driveVersionService;
	}

	@EventListener
	public void onApplicationEvent(final ContextRefreshedEvent event) {
		_driveVersionService.checkDriveVersionUpdate();
	}
}
