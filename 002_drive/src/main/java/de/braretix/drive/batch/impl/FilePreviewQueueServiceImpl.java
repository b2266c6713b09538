/*
 * Periodically takes a batch of document-version ids from the preview queue, loads their file
 * versions and requests previews for those the antivirus rule allows. A StopWatch times the queue
 * fetch and the processing; a slow fetch is logged as a warning and the full timing at debug
 * level.
 */
package de.braretix.drive.batch.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class FilePreviewQueueServiceImpl {

  /**
   * Milliseconds above which the queue fetch is reported as slow.
   */
  private static final int FETCH_FROM_QUEUE_THRESHOLD = 1000;

  private static final Logger LOG = LoggerFactory.getLogger(FilePreviewQueueServiceImpl.class);

  private final int _batchSize;
  private final FileVersionPreviewDAO _previewDAO;
  private final FilePreviewService _filePreviewService;
  private final FileService _fileService;
  private final SettingsService _settingsService;

  @Autowired
  public FilePreviewQueueServiceImpl(final FilePreviewService filePreviewService, final FileVersionPreviewDAO previewDAO,
      final FileService fileService, @Value("${just.drive.previews.queue.batchsize:1000}") final int batchSize,
      final SettingsService settingsService) {
    _filePreviewService = filePreviewService;
    _previewDAO = previewDAO;
    _fileService = fileService;
    _batchSize = batchSize;
    _settingsService = settingsService;
  }

  /**
   * Fixed delay counts from the end of the previous run, 600000 ms (10 minutes) by default, with
   * the first run at startup.
   */
  @Scheduled(fixedDelayString = "${just.drive.previews.queue.delay:600000}", initialDelay = 0)
  public void createPreviews() {
    StopWatch watch = new StopWatch("createPreviews -  batchSize: " + _batchSize);
    watch.start("loading ids from queue");
    List<DocumentVersionId> queuedIds = _previewDAO.getNextQueueEntries(_batchSize);
    watch.stop();
    // lastTaskInfo is the fetch task just stopped, so only the queue read is measured here.
    if (watch.lastTaskInfo().getTimeMillis() > FETCH_FROM_QUEUE_THRESHOLD) {
      LOG.warn("loading of queued entries took {} milliseconds", watch.lastTaskInfo().getTimeMillis());
    }
    // An empty queue ends the run before the processing task starts, so no preview is requested.
    if (queuedIds.isEmpty()) {
      return;
    }
    watch.start("processing entries: " + queuedIds.size());

    // ImmutableSet.copyOf drops duplicate ids; only versions present in the returned map go on to
    // the preview request.
    ImmutableMap<DocumentVersionId, FileVersionBO> queuedVersions =
        _fileService.getVersionsByIds(ImmutableSet.copyOf(queuedIds));
    ImmutableList<FileVersionBO> files = ImmutableList.copyOf(queuedVersions.values());

    _filePreviewService.requestFilePreview(checkIfFileReadyForPreview(files));
    watch.stop();
    LOG.debug(watch.prettyPrint());
  }

  /**
   * A version passes if it has no tenant, its scan is clean, or antivirus is off for its tenant;
   * e.g. a tenant version with an unclean scan and antivirus on is left out. Settings are queried
   * only when the first two checks fail.
   */
  private List<FileVersionBO> checkIfFileReadyForPreview(final List<FileVersionBO> files) {
    return files.stream()
      .filter(file -> file.getTenantId() == null || file.getVirusScanStatus().isClean()
        || !_settingsService.isAntivirusEnabled(file.getTenantId()))
      .collect(ImmutableList.toImmutableList());
  }
}
