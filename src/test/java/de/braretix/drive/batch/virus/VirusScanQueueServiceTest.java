/*
 * Turns antivirus on for a random tenant and then, on the scheduler's thread, runs the queue job
 * twice: once while the queue may have room, and once after the test has filled it to 100 queued
 * scans. After each run it records the status of the file it created just before. The results are
 * collected in a list and compared only after the finally block has removed the test's own scan
 * rows and turned antivirus off again.
 */
package de.braretix.drive.batch.virus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.VirusScanBo;
import de.braretix.drive.common.file.model.VirusScanStatus;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.file.VirusScanDAO;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;

/** The virus scan queue job sends the unscanned files to the scanner while fewer than 100 scans are queued. */
class VirusScanQueueServiceTest extends DriveServerTest {

  /**
   * Must equal the limit the job applies. Both the filling loop and the expected status of the
   * second file depend on it.
   */
  private static final int MAX_QUEUED = 100;

  @Autowired
  private VirusScanQueueService _job;
  @Autowired
  private VirusScanDAO _virusScans;
  @Autowired
  private SettingsService _settings;
  @Autowired
  private TaskScheduler _scheduler;
  @Autowired
  private Clock _clock;

  /**
   * Every storage id the test creates, so that cleanup deletes only these rows and none belonging
   * to other tests.
   */
  private final Set<StorageId> _own = new HashSet<>();

  @Test
  void unscannedFilesAreQueuedUntilAHundredScansWait() throws Exception {
    final TenantId tenant = new TenantId(UUID.randomUUID());
    _settings.insertAntivirusSettings(tenant, true);
    final List<Object> results = new ArrayList<>();
    try {
      // on the scheduler's only thread, so the server's own run of this job does not interleave
      _scheduler.schedule(() -> {
        final StorageId first = unscanned();
        // Taken before the job runs. If other data has already filled the queue, the first file is
        // expected to stay NOT_SCANNED.
        results.add(_virusScans.countQueuedVirusScans() < MAX_QUEUED);
        _job.sendFilesToVirusScans();
        results.add(status(first));

        // the queue is full (with scans of this test's own files if needed): the job waits
        while (_virusScans.countQueuedVirusScans() < MAX_QUEUED) {
          _virusScans.setVirusScanStatus(new VirusScanBo(unscanned(), VirusScanStatus.QUEUED, null, null));
        }
        // Created after the queue is full, so the job should leave it NOT_SCANNED.
        final StorageId second = unscanned();
        _job.sendFilesToVirusScans();
        results.add(status(second));
      }, _clock.instant()).get(1, TimeUnit.MINUTES);
    } finally {
      _virusScans.deleteVirusScanStatus(_own);
      // Passing false turns antivirus off again for this tenant.
      _settings.insertAntivirusSettings(tenant, false);
    }
    final boolean room = (Boolean) results.get(0);
    // With room the expected list is [true, QUEUED, NOT_SCANNED]; when the queue was full from the
    // start it is [false, NOT_SCANNED, NOT_SCANNED].
    assertEquals(List.of(room, room ? VirusScanStatus.QUEUED : VirusScanStatus.NOT_SCANNED, VirusScanStatus.NOT_SCANNED),
        results);
  }

  private StorageId unscanned() {
    final StorageId storageId = new StorageId(UUID.randomUUID() + ".txt");
    _own.add(storageId);
    _virusScans.addVirusScanRequestIfNotExists(storageId);
    return storageId;
  }

  private VirusScanStatus status(final StorageId storageId) {
    return _virusScans.findVirusScanStatus(storageId).getVirusScanStatus();
  }
}
