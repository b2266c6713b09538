/*
 * Once a day by default, after an hour's initial delay, streams the ids of outdated previews and,
 * one by one, deletes each through JudoClient and marks its row as deleted.
 */
package de.braretix.drive.batch.impl;

import de.braretix.drive.business.judo.JudoClient;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.ibatis.cursor.Cursor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileVersionPreviewScheduledCleanup {

  private static final Logger LOG = LoggerFactory.getLogger(FileVersionPreviewScheduledCleanup.class);

  private final FileVersionPreviewDAO _fileVersionPreviewDAO;
  private final JudoClient _judoClient;

  @Autowired
  public FileVersionPreviewScheduledCleanup(final FileVersionPreviewDAO fileVersionPreviewDAO,
    final JudoClient judoClient) {
    _fileVersionPreviewDAO = fileVersionPreviewDAO;
    _judoClient = judoClient;
  }

  /**
   * The transaction keeps the MyBatis session open, which the cursor needs while it is being
   * iterated.
   */
  @Transactional
  @Scheduled(fixedDelayString = "${just.drive.file.preview.outdatedCleanupDelay:1d}", initialDelayString = "${just.drive.file.preview.outdatedCleanupInitialDelay:1h}")
  void cleanup() {
    LOG.info("Scheduled cleanup of outdated previews");

    // try-with-resources closes the cursor; Cursor.close declares IOException, hence the catch.
    try (Cursor<PreviewId> cursor = _fileVersionPreviewDAO.streamOutdatedVersionPreviewIds()) {
      cursor.forEach(id -> {
        // Removal comes before marking, so if deletePreview throws, that row stays unmarked and
        // the loop stops.
        _judoClient.deletePreview(id);
        _fileVersionPreviewDAO.markAsDeleted(id);

      });
    } catch (IOException e) {
      // Wraps the checked exception so the method keeps no throws clause.
      throw new UncheckedIOException("Failed to close cursor during preview cleanup", e);
    }
  }
}
