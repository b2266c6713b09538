package de.braretix.drive.business.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.net.MediaType;

import de.braretix.drive.business.event.FileVirusScanCleanEvent;
import de.braretix.drive.business.event.FilesCreatedEvent;
import de.braretix.drive.business.event.NewFileVersionUploadedEvent;
import de.braretix.drive.business.exception.NoPreviewPossibleBusinessException;
import de.braretix.drive.business.exception.ResourceNotYetAvailableBusinessException;
import de.braretix.drive.business.exception.ResourceUnavailableException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.judo.JudoClient;
import de.braretix.drive.business.judo.judoclient.conversiontask.ConversionTaskClient;
import de.braretix.drive.business.judo.judoclient.model.ConversionTask;
import de.braretix.drive.business.preview.ImagePreviewOptions;
import de.braretix.drive.business.thumbor.ThumborService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.file.FileVersionPreviewCreateModel;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;

import io.micrometer.observation.annotation.Observed;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link FilePreviewService}.
 */
@Service
@Observed
public class FilePreviewServiceImpl implements FilePreviewService {
    private static final Logger LOG = LoggerFactory.getLogger(FilePreviewServiceImpl.class);

    private static final String VIDEO_COVER_SUFFIX = ".converted_cover.png";
    private static final String PREVIEW_NOT_FOUND = "No preview found.";
    private static final String NO_PREVIEW_AVAILABLE = "No preview available.";
    private static final String NO_PREVIEW_AVAILABLE_YET = "No preview available yet. Try again later.";
    private static final String NO_FILE_VERSION_FOUND = "No file version found.";
    private final JudoClient _judoClient;
    private final FileVersionPreviewDAO _previewDAO;
    private final FileStorageDAO _fileStorageDAO;
    private final ConversionTaskClient _conversionTaskClient;
    private final ThumborService _thumborService;
    private final FileService _fileService;
    private final String _judoUrl;
    private final TempFileService _tempFileService;
    private final VideoTeaserService _videoTeaserService;
    /**
     * These are compared case-sensitively against the text after the last '.' of a storage id.
     */
    private final List<String> _unsupportedFileTypes;

    @Autowired
    public FilePreviewServiceImpl(
        final JudoClient judoClient,
        final FileVersionPreviewDAO previewDAO,
        final FileStorageDAO fileStorageDAO,
        final ConversionTaskClient conversionTaskClient,
        final ThumborService thumborService,
        final FileService fileService,
        @Value("${just.drive.judo.url}") final String judoUrl,
        final TempFileService tempFileService,
        final VideoTeaserService videoTeaserService,
        @Value("${just.drive.file.preview.unsupported.extensions}")
        final List<String> unsupportedFileTypes,
        final EventBus eventBus
    ) {

        _judoClient = judoClient;
        _previewDAO = previewDAO;
        _fileStorageDAO = fileStorageDAO;
        _conversionTaskClient = conversionTaskClient;
        _thumborService = thumborService;
        _fileService = fileService;
        _judoUrl = judoUrl;
        _tempFileService = tempFileService;
        _videoTeaserService = videoTeaserService;
        _unsupportedFileTypes = unsupportedFileTypes;
        // Registers the @Subscribe handlers below. With @AllowConcurrentEvents they may run on
        // several threads at once.
        eventBus.register(this);
    }

    /**
     * Checks for an existing preview (to not overwrite it), and schedules a preview creation via kafka.
     * Stores the file preview into the database during the process.
     *
     * @param storageId Storage id of a file version, to create the preview for.
     * @param mimeType  Mime type of the file that the preview is requested for.
     */
    private void dispatchFilePreviewRequest(final StorageId storageId, final String mimeType) {
        // Any existing record for this storage id stops a new request, whatever its status,
        // including erroneous ones. This also absorbs repeated events for the same file.
        if (!_previewDAO.getPreviewInfos(Set.of(storageId))
            .isEmpty()) {
            LOG.debug("Skip creating a preview. StorageId {} already has a preview", storageId);
            return;
        }
        // This is the text after the last '.', e.g. "x/report.pdf" gives "pdf". With no '.',
        // lastIndexOf returns -1 and the whole id is used.
        String fileType = storageId.getId().substring(storageId.getId().lastIndexOf('.') + 1);

        // Checked before the image branch, so an image with a listed extension is still recorded
        // as unsupported and never converted.
        if (mimeType.startsWith("audio/") || _unsupportedFileTypes.contains(fileType)) {
            savePreviewInfoToDatabase(
                FilePreviewInfoBO.fromUnsupported(storageId));
            return;
        }

        // Images get no conversion and no preview id. Thumbnails are later served from the
        // original through Thumbor.
        if (mimeType.startsWith("image/")) {
            savePreviewInfoToDatabase(FilePreviewInfoBO.fromPresent(storageId));
            return;
        }

        // This one id links the conversion task and the stored record, so the result can be
        // matched back.
        PreviewId previewId = PreviewId.random();
        String storageFileUrl = _fileStorageDAO.getUrl(storageId);
        ConversionTask conversion = new ConversionTask(
            previewId.getId(),
            storageId.getId(),
            storageFileUrl,
            mimeType
        );
        // Dispatch comes before the insert. If dispatch throws, no record exists and a later
        // request tries again.
        _conversionTaskClient.dispatch(conversion);
        LOG.debug("Sent conversion task for {} to Kafka.", previewId);

        savePreviewInfoToDatabase(FilePreviewInfoBO.fromQueued(storageId, previewId));
    }

    @Override
    public void requestFilePreview(final List<FileVersionBO> files) {
        // Versions sharing a storage id collapse to one entry, keeping the first mime type.
        // Without the merge function, toImmutableMap would throw on the duplicate key.
        ImmutableMap<StorageId, String> filesToGeneratePreviews = files.stream()
            .collect(ImmutableMap.toImmutableMap(
                FileVersionBO::getStorageId,
                FileVersionBO::getMimeType,
                (first, second) -> first
            ));
        filesToGeneratePreviews.forEach(this::dispatchFilePreviewRequest);
    }

    @Override
    public @Nullable FilePreviewByteSource getFilePreview(
        final DocumentVersionId fileVersion, final String resource
    ) {
        // Returns null when no preview id is stored, which includes image records that never get
        // one.
        PreviewId previewId = _previewDAO.getPreviewIdByFileVersionId(ImmutableSet.of(fileVersion))
            .get(fileVersion);
        if (previewId == null) {
            return null;
        }

        try {
            // The stream is handed to the caller inside the byte source and is not closed here.
            JudoClient.JudoDocumentInputStream judoDocumentInputStream = _judoClient.getDocumentResource(
                previewId,
                resource
            );

            return new FilePreviewByteSource(
                judoDocumentInputStream.getSize(),
                judoDocumentInputStream.getContentType(),
                judoDocumentInputStream
            );
        } catch (JudoClient.JudoApiException e) {
            // API failures are logged and mapped to null, so callers cannot tell them apart from a
            // missing preview.
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Inserts a new file preview into the database.
     *
     * @param previewInfoBO - Preview info to save into the database.
     */
    private void savePreviewInfoToDatabase(final FilePreviewInfoBO previewInfoBO) {
        var previewCreateModel = FileVersionPreviewCreateModel.from(previewInfoBO);
        _previewDAO.create(previewCreateModel);
    }

    @Override
    public ImmutableMap<StorageId, FilePreviewInfoBO> getFilePreviewInfos(final Set<StorageId> storageIds) {
        return _previewDAO.getPreviewInfos(storageIds);
    }

    @Override
    public ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(final Set<PreviewId> previewIds) {
        return _previewDAO.getPreviewInfosByPreviewId(previewIds);
    }

    @Override
    public void updateStatus(
        final FilePreviewInfoBO filePreview,
        final FilePreviewStatus status
    ) {
        // The whole record is rewritten from filePreview, with only the status replaced.
        _previewDAO.update(FileVersionPreviewCreateModel.from(filePreview)
            .setPreviewStatus(status)
        );
    }

    /**
     * Returns a thumbnail in the format and size specified by the request.
     */
    @Override
    public FilePreviewByteSource getImage(
        final DocumentVersionId fileVersionId, final ImagePreviewOptions previewOptions
    ) throws IOException {
        FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(NO_FILE_VERSION_FOUND);
        }

        // URL and media type are chosen by the same isVideo test, so a video always pairs with
        // PNG.
        String previewUrl = useVideoPreviewUrlOrStorageServerUrl(fileVersion);
        MediaType mimeType = usePNGMimeTypeForVideoOrOriginal(fileVersion);
        return _thumborService.apply(mimeType, previewUrl, previewOptions);
    }

    /**
     * Returns a thumbnail for the most recent version of the file that is associated with the given document id in the
     * format and size specified by the request.
     */

    @Override
    public FilePreviewByteSource getImage(final DocumentId documentId, final ImagePreviewOptions previewOptions
    ) throws IOException {
        FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(NO_FILE_VERSION_FOUND);
        }

        String previewUrl = useVideoPreviewUrlOrStorageServerUrl(fileVersion);
        MediaType mimeType = usePNGMimeTypeForVideoOrOriginal(fileVersion);
        return _thumborService.apply(mimeType, previewUrl, previewOptions);
    }

    /**
     * Returns a thumbnail for the given temporary file in the format and size specified by the request.
     */

    @Override
    public FilePreviewByteSource getImage(final TempFileId tempFileId, final ImagePreviewOptions options, final TenantId tenantId
    ) throws IOException {
        TempFileBO tempFileBO = _tempFileService.getTempFiles(Set.of(tempFileId)).get(tempFileId);
        // A missing temp file is reported as "no preview possible" rather than as an unknown
        // resource.
        if (tempFileBO == null) {
            throw new NoPreviewPossibleBusinessException("No temporary file found.");
        }
        // The virus scan check runs before the mime type check and the URL lookup.
        _fileService.checkVirusScanStatus(tempFileBO.getStorageId(), tempFileBO.getVirusScanStatus(), tenantId);
        // Support is tested before MediaType.parse, which throws IllegalArgumentException on a
        // malformed type.
        if (!ThumborService.isMediaTypeSupported(tempFileBO.getMimeType())) {
            throw new NoPreviewPossibleBusinessException("Unsupported mime type.");
        }
        MediaType mimeType = MediaType.parse(tempFileBO.getMimeType());
        String previewUrl = _fileStorageDAO.getUrl(tempFileBO.getStorageId());
        return _thumborService.apply(mimeType, previewUrl, options);
    }

    @Override
    public String getConvertedVideoUrl(final FileVersionBO fileVersion) {
        // Throws ResourceNotYetAvailableBusinessException while the conversion is not finished.
        PreviewId previewId = checkVideoPreviewIsPresent(fileVersion);
        return getVideoPreviewUrl(previewId, ".converted.mp4");
    }

    /**
     * Checks if a video preview is present and available.
     *
     * @return PreviewId of the file version, if present and available
     */
    @VisibleForTesting
    PreviewId checkVideoPreviewIsPresent(final FileVersionBO fileVersion) {
        // This may create a preview request as a side effect when none exists yet.
        FilePreviewInfoBO previewInfo = returnPreviewIfAvailableAtOnePoint(fileVersion.getId());

        FilePreviewStatus previewStatus = previewInfo.getPreviewStatus();

        if (FilePreviewStatus.PRESENT.equals(previewStatus)) {
            // A PRESENT record without a preview id, as stored for images, ends in
            // UnknownResourceBusinessException.
            return UnknownResourceBusinessException.checkNotNull(previewInfo.getPreviewId(), PREVIEW_NOT_FOUND);
        }

        // QUEUED waits ten seconds. Any other non-present, non-erroneous status waits five.
        int retryAfter = ResourceNotYetAvailableBusinessException.RETRY_AFTER_FIVE_SECONDS;
        if (FilePreviewStatus.QUEUED.equals(previewStatus)) {
            retryAfter = ResourceNotYetAvailableBusinessException.RETRY_AFTER_TEN_SECONDS;
        }

        throw new ResourceNotYetAvailableBusinessException(NO_PREVIEW_AVAILABLE_YET, retryAfter);
    }

    /**
     * Checks whether a preview exists. If not, it schedules its generation and tries to return the preview immediately.
     * Will return a helpful error if this doesn't work.
     *
     * @param fileVersionId The file version that a preview is requested for.
     * @return The preview. Is never null.
     * @throws ResourceUnavailableException                 When no fileVersion with the given id exists.
     * @throws NoPreviewPossibleBusinessException           When the generation of the preview fails.
     * @throws UnknownResourceBusinessException             When the preview doesn't exist in the database. Should never
     *                                                      happen.
     */
    private FilePreviewInfoBO returnPreviewIfAvailableAtOnePoint(final DocumentVersionId fileVersionId) {
        FileVersionBO fileVersion = _fileService.getSingleVersionById(fileVersionId);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(PREVIEW_NOT_FOUND);
        }

        // Runs before any preview record is read or requested.
        _fileService.checkVirusScanStatus(fileVersion);

        StorageId storageId = fileVersion.getStorageId();
        // Previews are keyed by storage id, so versions sharing stored content share one preview.
        FilePreviewInfoBO preview = _previewDAO.getPreviewInfos(ImmutableSet.of(storageId)).get(storageId);
        if (preview == null) {
            /* If no preview already exists, it will be requested. The fileVersionId will never be involved in this
            * process, unlike the storageId.
            */
            requestFilePreview(ImmutableList.of(fileVersion));

            preview = _previewDAO.getPreviewInfos(ImmutableSet.of(storageId)).get(storageId);
            if (preview == null) {
                throw new UnknownResourceBusinessException(PREVIEW_NOT_FOUND);
            }
        }

        // Erroneous states end here with no retry hint, unlike pending ones.
        if (FilePreviewStatus.ERRONEOUS_STATUS.contains(preview.getPreviewStatus())) {
            throw new NoPreviewPossibleBusinessException(NO_PREVIEW_AVAILABLE);
        }

        return preview;
    }

    @Override
    public void checkPreviewWillBeAvailableAtOnePoint(final DocumentVersionId fileVersion)
        throws ResourceNotYetAvailableBusinessException {
        // Using returnPreviewIfAvailableAtOnePoint since it works with the fileVersionId argument.
        returnPreviewIfAvailableAtOnePoint(fileVersion);
    }

    /**
     * Generates the download link for a converted Judo video based on suffix.
     *
     * @param previewId - previewId of the video file to be downloaded
     * @param suffix - suffix in order to get the cover image or video
     * @return URL for the download
     */
    private String getVideoPreviewUrl(
        final PreviewId previewId, final String suffix
    ) {
        // Gives "<judoUrl>/conversions/<previewId><suffix>", e.g. id abc with ".converted.mp4"
        // gives ".../conversions/abc.converted.mp4". A trailing '/' in judoUrl would double the
        // slash.
        return _judoUrl + "/conversions/" + previewId.getId() + suffix;
    }

    /**
     * Checks whether the file version is a video.
     *
     * @return true if yes, false if no.
     */
    private boolean isVideo(final FileVersionBO fileVersion) {
        // The prefix test is case-sensitive, so "Video/mp4" is not treated as a video.
        return fileVersion.getMimeType()
            .startsWith("video/");
    }

    /**
     * Based on whether the passed file version is a video, returns the url of either the video teaser, the JUDO video
     * cover as PNG, or the storage server location.
     *
     * @return String URL
     */
    private String useVideoPreviewUrlOrStorageServerUrl(final FileVersionBO fileVersion) {
        if (isVideo(fileVersion)) {
            if (fileVersion.getVideoTeaserId() != null) {
                // The teaser path skips checkVideoPreviewIsPresent, which does its own scan check,
                // so the check is repeated here.
                _fileService.checkVirusScanStatus(fileVersion);
                return _videoTeaserService.getTeaserStorageUrl(fileVersion.getVideoTeaserId());
            } else {
                try {
                    // ResourceNotYetAvailableBusinessException passes through unchanged. Only
                    // UnknownResourceBusinessException is mapped below.
                    PreviewId previewId = checkVideoPreviewIsPresent(fileVersion);
                    return getVideoPreviewUrl(previewId, VIDEO_COVER_SUFFIX);
                } catch (UnknownResourceBusinessException e) {
                    LOG.error("Can't load preview information for video file with file version id <{}>.",
                        fileVersion.getId());
                    throw new NoPreviewPossibleBusinessException(NO_PREVIEW_AVAILABLE);
                }
            }
        }
        return _fileService.getFileStorageUrl(fileVersion);
    }

    /**
     * If a given file version is a video, use PNG for MediaType. If it isn't, use the file's MediaType.
     */
    private MediaType usePNGMimeTypeForVideoOrOriginal(final FileVersionBO fileVersion) {
        // MediaType.parse throws IllegalArgumentException for a malformed stored mime type.
        return isVideo(fileVersion) ? MediaType.PNG : MediaType.parse(fileVersion.getMimeType());
    }

    /**
     * Listens to {@code FilesCreatedEvent}s, requests their FileVersionPreviews and sends it to Judo with {@code requestFilePreview()}.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void onFileCreated(final FilesCreatedEvent event) {
        // All three handlers end in the same request. Repeats for one storage id are skipped in
        // dispatchFilePreviewRequest.
        createPreview(event.getDocumentVersions());
    }

    /**
     * Listens to {@code NewFileVersionUploadedEvent}s, requests their FileVersionPreviews and sends it to Judo with {@code requestFilePreview()}.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void onFileCreated(final NewFileVersionUploadedEvent event) {
        createPreview(event.getDocumentVersions());
    }

    /**
     * Listens to {@code FileVirusScanCleanEvent}s, requests their FileVersionPreviews and sends it to Judo with {@code requestFilePreview()}.
     */
    @Subscribe
    @AllowConcurrentEvents
    public void onVirusScanCompleted(final FileVirusScanCleanEvent event) {
        createPreview(event.getDocumentVersions());
    }

    /**
     * Creates a VersionPreview for each document version in the immutable map.
     *
     * @param documentVersions ImmutableMap<DocumentId, DocumentVersionId> documentVersions
     */
    private void createPreview(final ImmutableMap<DocumentId, DocumentVersionId> documentVersions) {
        ImmutableCollection<DocumentVersionId> documentVersionIds = documentVersions.values();
        LOG.debug("Creating preview for DocumentVersionId {}", documentVersionIds);

        ImmutableMap<DocumentVersionId, FileVersionBO> versionsWithFileInfos =
            _fileService.getVersionsByIds(ImmutableSet.copyOf(documentVersionIds));
        requestFilePreview(ImmutableList.copyOf(versionsWithFileInfos.values()));
    }
}
