/*
 * Runs the drive version update check whenever the Spring application context is refreshed,
 * leaving all of the check's logic to the version service.
 */
package de.braretix.drive.batch.versionupdate;

import de.braretix.drive.business.server.business.DriveVersionService;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * {@link DriveVersionUpdateCheck} runs the drive version update check on the spring context refresh event.
 */
@Service
@ParametersAreNonnullByDefault
public class DriveVersionUpdateCheck implements ApplicationListener<ContextRefreshedEvent>
{
  private final DriveVersionService _driveVersionService;

  @Autowired
  public DriveVersionUpdateCheck(final DriveVersionService driveVersionService)
  {
    _driveVersionService = driveVersionService;
  }

  @Override
  public void onApplicationEvent(final ContextRefreshedEvent event)
  {
    // Spring publishes this event on every context refresh, so the check runs once per refresh,
    // not once per process.
    _driveVersionService.checkDriveVersionUpdate();
  }
}
