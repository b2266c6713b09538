/*
 * Polls a preview queue in the database and requests previews for the queued file versions. Each
 * run loads up to a batch of queued version ids, resolves them to file versions and passes those
 * to the preview service, timing both steps with a stop watch. Runs use a fixed delay, so the next
 * one starts only after the previous one has returned.
 */
package de.braretix.drive.batch.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;

import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
@ParametersAreNonnullByDefault
public class FilePreviewQueueServiceImpl {
    /**
     * Milliseconds; loading the queue slower than this logs a warning.
     */
    private static final int FETCH_FROM_QUEUE_THRESHOLD = 1_000;
    private static final Logger LOG = LoggerFactory.getLogger(FilePreviewQueueServiceImpl.class);
    /**
     * Upper bound for ids fetched per run; the default is 100.
     */
    private final int _batchSize;
    private final FileVersionPreviewDAO _previewDAO;
    private final FilePreviewService _filePreviewService;
    private final FileService _fileService;

    @Autowired
    public FilePreviewQueueServiceImpl(
            final FilePreviewService filePreviewService,
            final FileVersionPreviewDAO previewDAO,
            final FileService fileService,
            @Value("${just.drive.previews.queue.batchsize:100}") final int batchSize
    ) {
        this._filePreviewService = filePreviewService;
        this._previewDAO = previewDAO;
        this._fileService = fileService;
        this._batchSize = batchSize;
    }

    /**
     * Starts right after startup, then waits 10000 ms by default after each finished run.
     */
    @Scheduled(fixedDelayString = "${just.drive.previews.queue.delay:10000}", initialDelay = 0)
    public void createPreviews() {

        final StopWatch watch = new StopWatch("createPreviews -  batchSize: " + _batchSize);
        watch.start("loading ids from queue");

        final List<DocumentVersionId> queuedIds = _previewDAO.getNextQueueEntries(_batchSize);
        watch.stop();

        if (watch.getLastTaskTimeMillis() > FETCH_FROM_QUEUE_THRESHOLD) {
            LOG.warn("loading of queued entries took " + watch.getLastTaskTimeMillis() + " milliseconds");
        }

        // An empty queue ends the run early, so no debug timing output is logged for it.
        if (queuedIds.isEmpty()) {
            return;
        }


        watch.start("processing entries: " + queuedIds.size());
        final ImmutableMap<DocumentVersionId, FileVersionBO> queuedVersions =
                _fileService.getVersionsByIds(ImmutableSet.copyOf(queuedIds));


        // Only versions returned by the lookup are sent, as a list copied from the map values.
        _filePreviewService.requestFilePreview(ImmutableList.copyOf(queuedVersions.values()));

        watch.stop();

        LOG.debug(watch.prettyPrint());
    }
}
