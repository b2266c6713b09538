/*
 * Gathers the scheduled tasks of every ScheduledTaskHolder bean, cuts each name down to
 * "Class.method" and checks that the expected timed jobs are among them.
 */
package de.braretix.drive.batch.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.drive.DriveServerTest;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.config.ScheduledTaskHolder;

/** The started server schedules every timed job of the batch package (and the Thumbor health poll). */
class DriveBatchProcessingConfigurationTest extends DriveServerTest {

  @Autowired
  private List<ScheduledTaskHolder> _scheduled;

  @Test
  void theJobsAreScheduled() {
    // Everything up to the second-to-last dot of the task's text is dropped, e.g.
    // "a.b.TempFileCleaner.deleteTempFiles" becomes "TempFileCleaner.deleteTempFiles".
    final Set<String> jobs = _scheduled.stream().flatMap(h -> h.getScheduledTasks().stream())
        .map(t -> t.toString().substring(t.toString().lastIndexOf('.', t.toString().lastIndexOf('.') - 1) + 1))
        .collect(Collectors.toSet());
    // containsAll allows other tasks too; on failure, the full set of found names is shown.
    assertTrue(jobs.containsAll(Set.of("SearchIndexBatchServiceImpl.updateSearchIndex",
        "FilePreviewQueueServiceImpl.createPreviews", "FileVersionPreviewScheduledCleanup.cleanup",
        "TempFileCleaner.deleteTempFiles", "ExpiredPublicLinkCleaner.deleteTempFiles",
        "VirusScanQueueService.sendFilesToVirusScans", "ThumborHealthCheckImpl.scheduledHealthCheck")), jobs.toString());
  }
}
