package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.exception.ResourceNotYetAvailableBusinessException;
import de.braretix.drive.business.preview.ImagePreviewOptions;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Creates preview of file versions.
 */
public interface FilePreviewService {

    /**
     * Get file preview based on a file version id.
     *
     * @param fileVersion file version id.
     * @param resource    the resource, usually a file name, to fetch.
     * @return the preview file or null
     */
    @Nullable
    FilePreviewByteSource getFilePreview(DocumentVersionId fileVersion, String resource);

    /**
     * Gets file previews for a set of storage ids.
     *
     * @param storageIds for the request file versions
     * @return (storageId, filePreviewInfoBO) mapping
     */
    ImmutableMap<StorageId, FilePreviewInfoBO> getFilePreviewInfos(Set<StorageId> storageIds);

    /**
     * Creates the actual preview.
     * This method is essential to setup the preview right.
     *
     * @param filesNeedingPreviews {@code List<FileVersionBO>} - Files needing a preview.
     */
    void requestFilePreview(List<FileVersionBO> filesNeedingPreviews);

    /**
     * Gets previews for the given previewIds.
     *
     * @param previewIds - previewIds for which FilePreviewInfoBOs are to be fetched
     * @return ImmutableMap<PreviewId, FilePreviewInfoBO> - mapping from a PreviewId to its corresponding FilePreviewInfoBO
     */
    ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(Set<PreviewId> previewIds);

    /**
     * Updates a file´s {@link de.braretix.drive.common.file.model.FilePreviewStatus}
     *
     * @param filePreview - the preview that needs to be updated
     * @param status      - the new status
     */
    void updateStatus(FilePreviewInfoBO filePreview, FilePreviewStatus status);

    /**
     * Returns a thumbnail in the format and size specified by the request.
     *
     * @param fileVersionId The id of the file version.
     * @throws IOException if an error reading the resource occurs
     */
    FilePreviewByteSource getImage(DocumentVersionId fileVersionId, ImagePreviewOptions previewOptions) throws IOException;

    /**
     * Returns a thumbnail for the most recent version of the file that is associated with the given document id in the format and size specified by the request.
     *
     * @param documentId The id of the document.
     * @throws IOException if an error reading the resource occurs
     */
    FilePreviewByteSource getImage(DocumentId documentId, ImagePreviewOptions previewOptions) throws IOException;

    /**
     * Returns a thumbnail for the given temporary file id in the format and size specified by the request.
     *
     * @param tempFileId The id of the temporary record.
     * @param options {@link ImagePreviewOptions}.
     */
    FilePreviewByteSource getImage(TempFileId tempFileId, ImagePreviewOptions options, TenantId tenantId) throws IOException;

    /**
     * Returns the URL of the converted mp4 video for a given file version.
     *
     * @return URL of the .mp4 video
     */
    String getConvertedVideoUrl(FileVersionBO fileVersion);

    /**
     * Checks whether a file preview will be available at one point.
     * First checks whether a preview exists. If none exists, it requests the preview.
     *
     * @param fileVersion The id of the file version for which the preview shall be checked.
     */
    void checkPreviewWillBeAvailableAtOnePoint(DocumentVersionId fileVersion) throws ResourceNotYetAvailableBusinessException;
}
