/*
 * Creates and serves previews for stored file versions. requestFilePreview sends each distinct
 * storage item to the conversion service through ConversionTaskClient and records a queued preview
 * row with a fresh random preview id. Images, and videos while video conversion is toggled off,
 * are not dispatched and get an unsupported row instead. Preview rows are read and updated through
 * FileVersionPreviewDAO, and HTML resources of a preview come from DocumentManager. Images and
 * thumbnails are rendered by ThumborService from either the stored file URL or, for videos, a
 * cover image URL built from the configured base URL and the preview id.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.business.exception.ResourceUnavailableException;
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
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.persistence.file.FileVersionPreviewCreateModel;
import de.braretix.drive.persistence.file.FileVersionPreviewDAO;
import de.braretix.jdoc.rest.exceptions.DocumentRepositoryAPIException;
import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.model.ExternalDocumentType;
import de.braretix.jdoc.rest.model.ExternalTypedInputStream;
import de.braretix.jdoc.rest.service.client.DocumentManager;
import de.braretix.judoclient.conversiontask.ConversionTaskClient;
import de.braretix.judoclient.model.ConversionTask;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class FilePreviewServiceImpl implements FilePreviewService {
    private static final Logger LOG = LoggerFactory.getLogger(FilePreviewServiceImpl.class);
    /**
     * Appended to a video's conversion URL to address its cover image, which is served as PNG.
     */
    private static final String VIDEO_COVER_SUFFIX = ".converted_cover.png";
    private static final String NO_PREVIEW_AVAILABLE_FOR_VIDEO = "No preview available for video.";
    private static final String NO_FILE_VERSION_FOUND = "No file version found.";
    private final DocumentManager _documentManager;
    private final FileVersionPreviewDAO _previewDAO;
    private final FileStorageDAO _fileStorageDAO;
    private final ConversionTaskClient _conversionTaskClient;
    private final FeatureToggleProvider _featureToggleProvider;
    private final ThumborService _thumborService;
    private final FileService _fileService;
    /**
     * Base URL from the just.drive.judo.url property; getVideoPreviewUrl appends /conversions/,
     * the preview id and a suffix to it.
     */
    private final String _judoUrl;

    @Autowired
    public FilePreviewServiceImpl(DocumentManager docManager, FileVersionPreviewDAO previewDAO,
                                  FileStorageDAO fileStorageDAO, ConversionTaskClient conversionTaskClient,
                                  FeatureToggleProvider featureToggleProvider, ThumborService thumborService,
                                  FileService fileService, @Value("${just.drive.judo.url}") String judoUrl) {
        _documentManager = docManager;
        _previewDAO = previewDAO;
        _fileStorageDAO = fileStorageDAO;
        _conversionTaskClient = conversionTaskClient;
        _featureToggleProvider = featureToggleProvider;
        _thumborService = thumborService;
        _fileService = fileService;
        _judoUrl = judoUrl;
    }

    /**
     * Images need no conversion, so they get an unsupported row at once; the return keeps them
     * from being dispatched.
     */
    private void dispatchFilePreviewRequest(StorageId storageId, String mimeType) {
        if (mimeType.startsWith("image/")) {
            savePreviewInfoToDatabase(FilePreviewInfoBO.fromUnsupported(storageId));
            return;
        } else if (!_featureToggleProvider.isVideoConversionEnabled() && isVideoMimeType(mimeType)) {
            LOG.debug("Video conversion disabled. Don't send {} to Judo.", storageId);
            savePreviewInfoToDatabase(FilePreviewInfoBO.fromUnsupported(storageId));
            return;
        }

        // A new random preview id names the conversion task and is stored with the queued row,
        // which is how status updates and later URL lookups find it.
        final PreviewId previewId = PreviewId.random();
        final String storageFileUrl = _fileStorageDAO.getUrl(storageId);
        final ConversionTask conversion = new ConversionTask(previewId.getId(), storageFileUrl, mimeType);
        // The task is dispatched before the queued row is written, so if dispatch throws, no row
        // is saved for that storage id.
        _conversionTaskClient.dispatch(conversion);
        LOG.debug("Sent conversion task for {} to Kafka.", previewId);
        savePreviewInfoToDatabase(FilePreviewInfoBO.fromQueued(storageId, previewId));
    }

    @Override
    public void requestFilePreview(List<FileVersionBO> files) {
        // Versions that share a storage id collapse into one entry that keeps the first mime type
        // seen. For example, two versions with storage id S yield one request for S, and entries
        // follow the list's order.
        files.stream().collect(ImmutableMap
                .toImmutableMap(FileVersionBO::getStorageId, FileVersionBO::getMimeType, (a, b) -> a))
                .forEach(this::dispatchFilePreviewRequest);
    }

    @Override
    @CheckForNull
    public FilePreviewByteSource getFilePreview(DocumentVersionId fileVersion, String resource) {
        // Each version maps to at most one preview id; null means no preview was ever recorded for
        // it.
        PreviewId previewId = _previewDAO.getPreviewIdByFileVersionId(ImmutableSet.of(fileVersion))
                .get(fileVersion);
        if (previewId == null) {
            return null;
        }

        try {
            // Fetches the named resource of the HTML rendition stored under the preview id.
            // Repository errors are logged and turned into null, the same result as a missing
            // preview.
            ExternalTypedInputStream documentResource = _documentManager.getDocumentResource(
                    new ExternalDocumentId(previewId.getId()), ExternalDocumentType.HTML, resource);
            return new FilePreviewByteSource(documentResource.getSize(), documentResource.getContentType(),
                    documentResource);
        } catch (DocumentRepositoryAPIException e) {
            LOG.error(e.getMessage(), e);
            return null;
        }
    }

    private void savePreviewInfoToDatabase(FilePreviewInfoBO previewInfoBO) {
        _previewDAO.create(FileVersionPreviewCreateModel.from(previewInfoBO));
    }

    @Override
    public ImmutableMap<StorageId, FilePreviewInfoBO> getFilePreviewInfos(Set<StorageId> storageIds) {
        return _previewDAO.getPreviewInfos(storageIds);
    }

    @Override
    public ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(Set<PreviewId> previewIds) {
        return _previewDAO.getPreviewInfosByPreviewId(previewIds);
    }

    @Override
    public void updateStatus(FilePreviewInfoBO filePreview, FilePreviewStatus status) {
        // Rebuilds a create model from the given preview info and changes only its status before
        // updating the row.
        _previewDAO.update(FileVersionPreviewCreateModel.from(filePreview).setPreviewStatus(status));
    }

    @Nonnull
    @Override
    public FilePreviewByteSource getImage(PublishedFilter publishedFilter, DocumentId id, int width, int height)
            throws IOException {
        // The last version is chosen according to publishedFilter; a missing version is reported
        // as ResourceUnavailableException instead of null.
        FileVersionBO fileVersion = _fileService.getLastFileVersion(id, publishedFilter);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(NO_FILE_VERSION_FOUND);
        }
        return getImage(fileVersion, width, height);
    }

    @Nonnull
    @Override
    public FilePreviewByteSource getImage(DocumentVersionId id, int width, int height) throws IOException {
        // A version id that is not found raises the same exception as the document-based overload.
        FileVersionBO fileVersion = _fileService.getSingleVersionById(id);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(NO_FILE_VERSION_FOUND);
        }

        return getImage(fileVersion, width, height);
    }

    @Nonnull
    private FilePreviewByteSource getImage(FileVersionBO fileVersion, int width, int height) throws IOException {
        // While the toggle is on, a video's source is the PNG cover of its conversion. Otherwise
        // the source is the stored file with its own mime type, so with the toggle off a video
        // file goes to Thumbor as is.
        String previewUrl = isVideo(fileVersion) ? getVideoPreviewUrl(fileVersion.getId(), VIDEO_COVER_SUFFIX) :
                _fileService.getFileStorageUrl(fileVersion);
        String mimeType = isVideo(fileVersion) ? "image/png" : fileVersion.getMimeType();

        // Null comes either from a video without a preview id or from a storage URL lookup that
        // returns nothing; both cases raise the video message.
        if (previewUrl == null) {
            throw new UnsupportedOperationException(NO_PREVIEW_AVAILABLE_FOR_VIDEO);
        }

        return _thumborService.getImage(mimeType, previewUrl, width, height);
    }

    private boolean isVideo(FileVersionBO fileVersion) {
        // A file counts as video only while the toggle is on, which matches the dispatch rule that
        // leaves videos unconverted when it is off.
        return _featureToggleProvider.isVideoConversionEnabled() && isVideoMimeType(fileVersion.getMimeType());
    }

    @Nonnull
    @Override
    public FilePreviewByteSource getThumbnail(PublishedFilter publishedFilter, DocumentId id, int width, int height)
            throws IOException {
        FileVersionBO fileVersion = _fileService.getLastFileVersion(id, publishedFilter);
        if (fileVersion == null) {
            throw new ResourceUnavailableException(NO_FILE_VERSION_FOUND);
        }

        // Same source selection and null handling as the private getImage, but the result is
        // rendered as a thumbnail.
        String previewUrl = isVideo(fileVersion) ? getVideoPreviewUrl(fileVersion.getId(), VIDEO_COVER_SUFFIX) :
                _fileService.getFileStorageUrl(fileVersion);
        String mimeType = isVideo(fileVersion) ? "image/png" : fileVersion.getMimeType();

        if (previewUrl == null) {
            throw new UnsupportedOperationException(NO_PREVIEW_AVAILABLE_FOR_VIDEO);
        }

        return _thumborService.getThumbnail(mimeType, previewUrl, width, height);
    }

    private boolean isVideoMimeType(String mimeType) {
        // Case-sensitive prefix test, so video/mp4 matches but VIDEO/MP4 does not.
        return mimeType.startsWith("video/");
    }

    @CheckForNull
    @Override
    public String getConvertedVideoUrl(DocumentVersionId fileVersionId) {
        // URL of the MP4 produced by the conversion; null when the version has no preview id.
        return getVideoPreviewUrl(fileVersionId, ".converted.mp4");
    }

    @CheckForNull
    private String getVideoPreviewUrl(DocumentVersionId fileVersion, String suffix) {
        PreviewId previewId = _previewDAO.getPreviewIdByFileVersionId(ImmutableSet.of(fileVersion))
                .get(fileVersion);

        if (previewId == null) {
            return null;
        }

        // For example, with base B, preview id P and the cover suffix, the result is
        // B/conversions/P.converted_cover.png.
        return _judoUrl + "/conversions/" + previewId.getId() + suffix;
    }
}
