/*
 * Periodically hands not-yet-scanned files to the virus scanner service, but only while the stored
 * settings enable antivirus.
 */
package de.braretix.drive.batch.virus;

import de.braretix.drive.business.file.VirusScannerService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.settings.model.SettingsBO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class VirusScanQueueService {
  private final VirusScannerService _virusScannerService;

  private final SettingsService _settingsService;

  @Autowired
  public VirusScanQueueService(final VirusScannerService virusScannerService,
      final SettingsService settingsService) {
    _virusScannerService = virusScannerService;
    _settingsService = settingsService;
  }

  /**
   * Fixed delay means each run starts PT30S (30 seconds) after the previous run ends, so runs do
   * not overlap.
   */
  @Scheduled(fixedDelayString = "${just.drive.virus.scan.queue.delay:PT30S}")
  public void sendFilesToVirusScans() {
    // A single settings record with antivirus enabled is enough; an empty settings list enqueues
    // nothing.
    if (_settingsService.getAllSettings().stream().anyMatch(SettingsBO::antivirusEnabled)) {
      _virusScannerService.enqueueUnscannedFiles();
    }
  }
}
