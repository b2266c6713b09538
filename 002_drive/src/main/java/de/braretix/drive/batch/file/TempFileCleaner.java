/*
 * Deletes temporary files once a day through TempFileService, using the injected Clock to find the
 * age cutoff.
 */
package de.braretix.drive.batch.file;

import de.braretix.drive.business.file.TempFileService;

import java.time.Clock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class TempFileCleaner {
  /**
   * Maximum age in seconds, 86400 (one day) unless configured.
   */
  private final int _maxAge;
  private final TempFileService _tempFileService;
  private final Clock _clock;

  @Autowired
  public TempFileCleaner(@Value("${just.drive.tmp.cleaner.maxAge:86400}") final int maxAge,
      final TempFileService tempFileService, final Clock clock) {
    _maxAge = maxAge;
    _tempFileService = tempFileService;
    _clock = clock;
  }

  /**
   * Spring's six-field cron: second 0, minute 0, hour 2, so daily at 02:00 by default.
   */
  @Scheduled(cron = "${just.drive.tmp.cleaner.cron:0 0 2 * * *}")
  public void deleteTempFiles() {
    // Cutoff is now minus maxAge, e.g. at 02:00 with 86400 only files older than 02:00 the day
    // before are deleted.
    _tempFileService.deleteTempfilesOlderThan(_clock.instant().minusSeconds(_maxAge));
  }
}
