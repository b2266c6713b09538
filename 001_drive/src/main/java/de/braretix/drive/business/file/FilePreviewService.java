package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.exception.ResourceNotYetAvailableBusinessException;
import de.braretix.drive.business.preview.ImagePreviewOptions;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileId;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The FilePreviewService handles the retrival of file previews from the database
 *
 *
 */
@ParametersAreNonnullByDefault
public interface FilePreviewService {
  /**
   * Loads a file preview from the database and returns the corresponding byte source
   *
   * @param documentVersionId id of the document version of the file
   * @param previewKey preview key
   * @return byte source for the file preview
   */
  @CheckForNull
  FilePreviewByteSource getFilePreview(
      DocumentVersionId documentVersionId, String previewKey);

  /**
   * Loads the file preview information for a given set of storage ids.
   *
   * @param storageIds set of storage ids which information shall be retrieved for
   * @return map of {@link StorageId} -> {@link FilePreviewInfoBO}
   */
  @Nonnull ImmutableMap<StorageId, FilePreviewInfoBO> getFilePreviewInfos(Set<StorageId> storageIds);

  /**
   * Request multiple file knots for the preview generation.
   *
   * @param fileVersions list of file knots for which the preview shall be generated.
   */
  void requestFilePreview(List<FileVersionBO> fileVersions);

  /**
   * Retrieve the preview info for one or many preview identifiers, map it to the identifiers they
   * are representing.
   *
   * @param previewIds set of preview identifiers in order to retrieve preview info
   * @return map of {@link PreviewId} -> {@link FilePreviewInfoBO}
   */
  @Nonnull
  ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(
      Set<PreviewId> previewIds);

  /**
   * Update the status of a specific preview. This method must be exposed to be used for the
   * KafkaConsumer of the ConversionStatus.
   *
   * @param filePreviewInfoBO describing the preview that needs to be updated.
   * @param status representing the current state of the preview.
   */
  void updateStatus(
      FilePreviewInfoBO filePreviewInfoBO,
      FilePreviewStatus status);

  /**
   * returns the image from the file preview The byte source is scaled according to the parameters
   * of the image processing service when the options are present; the original is returned
   * otherwise.
   *
   * @param publishedFilter verifying the access to the document
   * @param documentId id of the document to process
   * @param options describe the image to be returned
   * @return Binary file interface
   */
  @Nonnull FilePreviewByteSource getImage(
      PublishedFilter publishedFilter, DocumentId documentId, ImagePreviewOptions options)
      throws IOException;

  /**
   * returns the image from the file preview The byte source is scaled according to the parameters
   * of the image processing service when the options are present; the original is returned
   * otherwise.
   *
   * @param documentVersionId id of the document to process
   * @param options describe the image to be returned
   * @return Binary file interface
   */
  @Nonnull FilePreviewByteSource getImage(
      final DocumentVersionId documentVersionId,
      final ImagePreviewOptions options)
      throws IOException;

  /**
   * returns the image from the file preview The byte source is scaled according to the parameters
   * of the image processing service when the options are present; the original is returned
   * otherwise.
   *
   * @param tempFileId id of the document to process
   * @param options describe the image to be returned
   * @return Binary file interface
   */
  @Nonnull FilePreviewByteSource getImage(
    final TempFileId tempFileId,
      final ImagePreviewOptions options)
      throws IOException;

  /**
   * get the URL to the converted video for a given document version
   * @param documentVersionId the document version
   * @return URL to the converted Video
   */
  @Nonnull
  String getConvertedVideoUrl(DocumentVersionId documentVersionId);

  /**
   * check if the desired preview will at any point available, either still under processing or
   * already processed
   *
   * @param documentVersionId the document version
   * @throws ResourceNotYetAvailableBusinessException the preview will never be available any time soon
   */
  void checkPreviewWillBeAvailableAtOnePoint(DocumentVersionId documentVersionId) throws ResourceNotYetAvailableBusinessException;
}
