/*
 * Manages file previews: it records preview states per storage id, sends conversion tasks for
 * files that need converting, and serves preview content and scaled images. requestFilePreview and
 * dispatchFilePreviewRequest decide per mime type whether a file is unsupported, directly usable
 * or queued, and write that state through savePreviewInfoToDatabase. The image and video methods
 * read that stored state back through returnPreviewIfAvailableAtOnePoint and
 * checkVideoPreviewIsPresent. A lookup that finds no state triggers a request on the spot. Videos
 * get a PNG cover from the converter's URL, while other files are scaled straight from their
 * storage URL by the ThumborService.
 */
package de.braretix.drive.business.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.MediaType;

import de.braretix.drive.business.exception.NoPreviewPossibleBusinessException;
import de.braretix.drive.business.exception.ResourceNotYetAvailableBusinessException;
import de.braretix.drive.business.exception.ResourceUnavailableException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.preview.ImagePreviewOptions;
import de.braretix.drive.business.thumbor.ThumborService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.exception.DuplicateKeyException;
import de.braretix.drive.persistence.file.FileVersionPreviewCreateModel;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;
import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.model.ExternalDocumentType;
import de.braretix.jdoc.rest.model.ExternalTypedInputStream;
import de.braretix.jdoc.rest.service.client.DocumentManager;
import de.braretix.judoclient.conversiontask.ConversionTaskClient;
import de.braretix.judoclient.model.ConversionTask;

import io.micrometer.observation.annotation.Observed;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Implementation of service that handles everything related to file previews.
 *
 */
@ParametersAreNonnullByDefault
@Service
@Observed
public class FilePreviewServiceImpl implements FilePreviewService {

    private static final Logger LOG = LoggerFactory.getLogger(FilePreviewServiceImpl.class);

    /**
     * Appended to a preview id to address the video cover image the converter produces, which is
     * why video thumbnails are handed to Thumbor as PNG.
     */
    private static final String VIDEO_COVER_SUFFIX = ".converted_cover.png";
    private static final String PREVIEW_NOT_FOUND = "No preview found.";
    private static final String NO_PREVIEW_AVAILABLE = "No preview available.";
    private static final String NO_PREVIEW_AVAILABLE_YET = "No preview available yet. Try again later.";
    private static final String NO_FILE_VERSION_FOUND = "No file version found.";

    private final DocumentManager _documentManager;
    private final FileVersionPreviewDAO _previewDAO;
    private final FileStorageDAO _fileStorageDAO;
    private final ConversionTaskClient _conversionTaskClient;
    private final ThumborService _thumborService;
    private final FileService _fileService;
    /**
     * Base address of the conversion service, read from just.drive.judo.url; converted video and
     * cover URLs are built from it in getVideoPreviewUrl.
     */
    private final String _judoUrl;
    private final TempFileService _tempFileService;

    @Autowired
    public FilePreviewServiceImpl(final DocumentManager docManager, final FileVersionPreviewDAO previewDAO,
            final FileStorageDAO fileStorageDAO, final ConversionTaskClient conversionTaskClient,
            final ThumborService thumborService, final FileService fileService,
            @Value("${just.drive.judo.url}") final String judoUrl, final TempFileService tempFileService) {
        _documentManager = docManager;
        _previewDAO = previewDAO;
        _fileStorageDAO = fileStorageDAO;
        _conversionTaskClient = conversionTaskClient;
        _thumborService = thumborService;
        _fileService = fileService;
        _judoUrl = judoUrl;
        _tempFileService = tempFileService;
    }

    /**
     * Checks run in order, so the unsupported test wins: an image stored under an id ending in
     * .zip is still marked unsupported and never converted.
     */
    private void dispatchFilePreviewRequest(final StorageId storageId, final String mimeType) {
        // audio, .bin and .zip files are not sent to the converter and are marked as unsupported
        if (mimeType.startsWith("audio/") || storageId.getId().endsWith(".bin") || storageId.getId().endsWith(".zip")) {
            savePreviewInfoToDatabase(FilePreviewInfoBO.fromUnsupported(storageId));
        } else if (mimeType.startsWith("image/")) {
            // Images need no conversion and are marked present at once, because getImage scales
            // them directly from storage.
            savePreviewInfoToDatabase(FilePreviewInfoBO.fromPresent(storageId));
        } else {
            // A fresh preview id names the conversion result; the converter's output is later
            // addressed under this id.
            PreviewId previewId = PreviewId.random();
            String storageFileUrl = _fileStorageDAO.getUrl(storageId);
            ConversionTask conversion = new ConversionTask(previewId.getId(), storageFileUrl, mimeType);
            _conversionTaskClient.dispatch(conversion);
            LOG.debug("Sent conversion task for {} to Kafka.", previewId);
            // The queued state is saved only after dispatch returns, so if dispatch throws, no
            // preview row is written for this storage id.
            savePreviewInfoToDatabase(FilePreviewInfoBO.fromQueued(storageId, previewId));
        }
    }

    @Override
    public void requestFilePreview(final List<FileVersionBO> files) {
        // Versions are keyed by storage id and the merge function keeps the first mime type, so
        // two versions sharing one stored file cause a single dispatch, not two.
        ImmutableMap<StorageId, String> mimeTypesByStorageId =
                files.stream().collect(ImmutableMap.toImmutableMap(FileVersionBO::getStorageId, FileVersionBO::getMimeType, (a, b) -> a));
        mimeTypesByStorageId.forEach(this::dispatchFilePreviewRequest);
    }

    @Override
    public FilePreviewByteSource getFilePreview(final DocumentVersionId fileVersion, final String resource) {

        // The DAO answers for a set; only the single requested version is looked up and a missing
        // entry yields null.
        PreviewId previewId = _previewDAO.getPreviewIdByFileVersionId(ImmutableSet.of(fileVersion)).get(fileVersion);

        // No preview id means no preview was ever recorded for this version, and the caller gets
        // null rather than an exception.
        if (previewId == null) {
            return null;
        }

        try {
            // The preview is fetched as an HTML document resource stored under the preview id;
            // resource names a part of that document.
            ExternalTypedInputStream documentResource =
                    _documentManager.getDocumentResource(new ExternalDocumentId(previewId.getId()), ExternalDocumentType.HTML, resource);

            return new FilePreviewByteSource(documentResource.getSize(), documentResource.getContentType(), documentResource);
        } catch (DocumentRepositoryAPIException e) {
            // Repository errors are logged and end in the same null return as a missing preview,
            // so callers cannot tell the two apart.
            LOG.error(e.getMessage(), e);
        }

        return null;

    }

    /**
     * Acts as an insert-or-update: if a row for the storage id already exists, the duplicate key
     * error leads to an update with the new info, so re-requesting a preview overwrites the
     * earlier state and preview id.
     */
    private void savePreviewInfoToDatabase(final FilePreviewInfoBO previewInfoBO) {
        try {
            _previewDAO.create(FileVersionPreviewCreateModel.from(previewInfoBO));
        } catch (DuplicateKeyException e) {
            LOG.warn("There was an attempt to insert into file_version_preview for an existing preview.", e);
            _previewDAO.update(FileVersionPreviewCreateModel.from(previewInfoBO));
        }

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
    public void updateStatus(final FilePreviewInfoBO filePreview, final FilePreviewStatus status) {
        // The whole row is rewritten from the given info with only the status replaced, so any
        // other stale fields in filePreview are written back too.
        _previewDAO.update(FileVersionPreviewCreateModel.from(filePreview).setPreviewStatus(status));
    }

    @Nonnull
    @Override
    public FilePreviewByteSource getImage(final DocumentVersionId id, final ImagePreviewOptions previewOptions) throws IOException {
        // A missing version fails here before any URL is built; videos then need a finished cover,
        // which may itself throw via checkVideoPreviewIsPresent.
        FileVersionBO fileVersion = _fileService.getSingleVersionById(id);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(FilePreviewServiceImpl.NO_FILE_VERSION_FOUND);
        }
        String previewUrl = useVideoPreviewUrlOrStorageServerUrl(fileVersion);
        MediaType mimeType = usePNGMimeTypeForVideoOrOriginal(fileVersion);
        // Thumbor scales the image found at previewUrl according to the options; the mime type
        // tells it what it is reading.
        return _thumborService.apply(mimeType, previewUrl, previewOptions);
    }

    @Override
    public FilePreviewByteSource getImage(final PublishedFilter publishedFilter, final DocumentId documentId, final ImagePreviewOptions previewOptions)
            throws IOException {
        // Same flow as the version-id overload, but the version is the newest one of the document
        // that passes publishedFilter.
        FileVersionBO fileVersion = _fileService.getLastFileVersion(documentId, publishedFilter);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(FilePreviewServiceImpl.NO_FILE_VERSION_FOUND);
        }
        String previewUrl = useVideoPreviewUrlOrStorageServerUrl(fileVersion);
        MediaType mimeType = usePNGMimeTypeForVideoOrOriginal(fileVersion);
        return _thumborService.apply(mimeType, previewUrl, previewOptions);
    }

    @Override
    public FilePreviewByteSource getImage(final TempFileId id, final ImagePreviewOptions options) throws IOException {
        // Temporary files are scaled straight from storage with their own mime type; there is no
        // video cover path for them.
        TempFileBO tempFileBO = _tempFileService.getTempFiles(Set.of(id)).get(id);
        if (tempFileBO == null) {
            throw new NoPreviewPossibleBusinessException("No temporary file found.");
        }
        // The support check runs before MediaType.parse, so unsupported or odd mime strings fail
        // with a preview exception instead of reaching the parser.
        if (!ThumborService.isMediaTypeSupported(tempFileBO.getMimeType())) {
            throw new NoPreviewPossibleBusinessException("Unsupported mime type.");
        }
        MediaType mimeType = MediaType.parse(tempFileBO.getMimeType());
        String previewUrl = _fileStorageDAO.getUrl(tempFileBO.getStorageId());
        return _thumborService.apply(mimeType, previewUrl, options);
    }

    @Override
    public String getConvertedVideoUrl(final DocumentVersionId fileVersion) {
        PreviewId previewId = checkVideoPreviewIsPresent(fileVersion);
        // The converted video lives next to its cover under the same preview id, differing only by
        // suffix; this only returns once the preview is present.
        return getVideoPreviewUrl(previewId, ".converted.mp4");
    }

    /**
     * Checks if a preview for this file version is present.
     *
     * @param fileVersion Preview for this file version will be checked
     * @return {@link PreviewId} of the available preview
     * @throws NoPreviewPossibleBusinessException       Status of preview is erroneous
     * @throws ResourceNotYetAvailableBusinessException Preview will be available later
     * @throws ResourceUnavailableException             File version does not exist
     */
    @Nonnull
    @VisibleForTesting
    PreviewId checkVideoPreviewIsPresent(final DocumentVersionId fileVersion) {
        // Erroneous statuses and missing versions already throw inside this call, so only present,
        // queued or other pending states arrive here.
        FilePreviewInfoBO previewInfo = returnPreviewIfAvailableAtOnePoint(fileVersion);
        FilePreviewStatus previewStatus = previewInfo.getPreviewStatus();
        if (FilePreviewStatus.PRESENT.equals(previewStatus)) {
            return UnknownResourceBusinessException.checkNotNull(previewInfo.getPreviewId(), PREVIEW_NOT_FOUND);
        }
        // clients are asked to wait longer before retrying while the conversion is still queued
        int retryAfter = 5;
        if (FilePreviewStatus.QUEUED.equals(previewStatus)) {
            retryAfter = 10;
        }
        throw new ResourceNotYetAvailableBusinessException(NO_PREVIEW_AVAILABLE_YET, retryAfter);
    }

    /**
     * Returns the preview info if the preview is or will be available. A preview is requested if none exists yet.
     * If the preview status is erroneous, an exception is thrown.
     *
     * @param versionId
     * @return the {@link FilePreviewInfoBO} of the file version
     */
    @Nonnull
    private FilePreviewInfoBO returnPreviewIfAvailableAtOnePoint(final DocumentVersionId versionId) {
        // The preview state is stored per storage id, so the version has to be loaded first to
        // learn its storage id.
        FileVersionBO fileVersion = _fileService.getSingleVersionById(versionId);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(PREVIEW_NOT_FOUND);
        }

        StorageId storageId = fileVersion.getStorageId();

        FilePreviewInfoBO preview = this.getFilePreviewInfos(ImmutableSet.of(storageId)).get(storageId);

        if (preview == null) {
            // A preview is requested lazily on first access; dispatch writes the new state
            // synchronously, so the immediate re-read finds it, e.g. an image comes back as
            // present and a video as queued.
            requestFilePreview(ImmutableList.of(fileVersion));

            preview = this.getFilePreviewInfos(ImmutableSet.of(storageId)).get(storageId);

            // Guards against the re-read still returning nothing, for instance if the write did
            // not land.
            UnknownResourceBusinessException.checkNotNull(preview, PREVIEW_NOT_FOUND);
        }

        // all erroneous statuses result in the same exception and message
        if (FilePreviewStatus.ERRONEOUS_STATUS.contains(preview.getPreviewStatus())) {
            throw new NoPreviewPossibleBusinessException(NO_PREVIEW_AVAILABLE);
        }

        return preview;
    }

    @Override
    public void checkPreviewWillBeAvailableAtOnePoint(final DocumentVersionId fileVersion) throws ResourceNotYetAvailableBusinessException {
        // Only the side effects and exceptions matter here: it may trigger a preview request and
        // throws if the preview can never exist.
        returnPreviewIfAvailableAtOnePoint(fileVersion);
    }

    /**
     * Creates the URL for the video preview by appending the suffix to the URL.
     *
     * @param previewId
     * @param suffix
     * @return the URL of the video preview
     */
    @Nonnull
    private String getVideoPreviewUrl(final PreviewId previewId, final String suffix) {
        final StringBuilder urlBuilder = new StringBuilder();
        // Builds the URL as the conversion base, then the path segment /conversions/, the preview
        // id and the suffix, e.g. cover suffix gives base/conversions/<id>.converted_cover.png.
        urlBuilder.append(_judoUrl).append("/conversions/").append(previewId.getId()).append(suffix);
        return urlBuilder.toString();
    }

    private boolean isVideo(final FileVersionBO fileVersion) {
        // A plain prefix test on the stored mime string; both URL and mime type choices for
        // thumbnails rely on it.
        return fileVersion.getMimeType().startsWith("video/");
    }

    /**
     * Gives the cover URL for a video and {@link FileService#getFileStorageUrl(FileVersionBO)} for any other file. <br>
     * If the cover of a video can't be loaded, a {@link NoPreviewPossibleBusinessException} is thrown.
     *
     * @param fileVersion
     * @return the preview URL
     */
    @Nonnull
    private String useVideoPreviewUrlOrStorageServerUrl(final FileVersionBO fileVersion) {
        if (isVideo(fileVersion)) {
            try {
                PreviewId previewId = checkVideoPreviewIsPresent(fileVersion.getId());
                return getVideoPreviewUrl(previewId, VIDEO_COVER_SUFFIX);
            } catch (UnknownResourceBusinessException e) {
                LOG.error("Can't load preview information for video file with file version id <{}>.", fileVersion.getId());
                throw new NoPreviewPossibleBusinessException(NO_PREVIEW_AVAILABLE);
            }
        } else {
            return _fileService.getFileStorageUrl(fileVersion);
        }
    }

    /**
     * Gives the PNG mime type if the provided file is a video, or the mime given by the file version.
     *
     * @param fileVersion
     * @return {@link MediaType#PNG} or the mime type of the provided file
     */
    @Nonnull
    private MediaType usePNGMimeTypeForVideoOrOriginal(final FileVersionBO fileVersion) {
        // Video thumbnails are made from the PNG cover, so PNG is reported for them; for other
        // files Guava's MediaType.parse throws IllegalArgumentException on a malformed mime
        // string.
        return isVideo(fileVersion) ? MediaType.PNG : MediaType.parse(fileVersion.getMimeType());
    }
}
