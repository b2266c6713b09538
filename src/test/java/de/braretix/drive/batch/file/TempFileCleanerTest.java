/*
 * Puts two temp file rows into the store, one on each side of the cleaner's age limit, runs the
 * cleanup once and then looks both ids up again. Both upload dates are taken from the injected
 * Clock, so how old each one is does not depend on when the test runs.
 */
package de.braretix.drive.batch.file;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.file.TempFileCreateModel;
import de.braretix.drive.persistence.file.TempFileDAO;
import de.braretix.drive.persistence.file.VirusScanDAO;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The temp file cleanup job removes the temp files older than the max age (a day) and keeps the others. */
class TempFileCleanerTest extends DriveServerTest {

  @Autowired
  private TempFileCleaner _cleaner;
  @Autowired
  private TempFileDAO _tempFiles;
  @Autowired
  private VirusScanDAO _virusScans;
  @Autowired
  private Clock _clock;

  @Test
  void expiredTempFilesAreDeletedAndFreshOnesKept() {
    // 48 hours old against a limit of one day, so the cleanup has to remove it.
    final TempFileCreateModel expired = tempFile(_clock.instant().minus(Duration.ofDays(2)));
    // 23 hours old, one hour short of the limit; if it is moved past 24 hours the assertion fails
    // because no row is left.
    final TempFileCreateModel fresh = tempFile(_clock.instant().minus(Duration.ofHours(23)));
    _tempFiles.insertTempFiles(List.of(expired, fresh));

    _cleaner.deleteTempFiles();

    // getByIds returns only the rows that still exist, so its key set is exactly what survived the
    // cleanup.
    assertEquals(Set.of(fresh.getId()), _tempFiles.getByIds(Set.of(expired.getId(), fresh.getId())).keySet());
  }

  private TempFileCreateModel tempFile(final Instant uploadDate) {
    final StorageId storageId = new StorageId(UUID.randomUUID() + ".txt");
    // A virus scan request is registered for each storage id before the temp file row that uses it
    // is built.
    _virusScans.addVirusScanRequestIfNotExists(storageId);
    return _tempFiles.tempFileCreateModel().setName("a.txt").setMimeType("text/plain").setFilesize(3)
        .setStorageId(storageId).setOwner(new PersonId(42)).setUploadDate(uploadDate);
  }
}
