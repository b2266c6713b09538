package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FilePreviewByteSource;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.PreviewId;
import de.braretix.drive.common.file.model.StorageId;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Business service for handling file previews for online display.
 */
@ParametersAreNonnullByDefault
public interface FilePreviewService {

	@CheckForNull
	FilePreviewByteSource getFilePreview(
		DocumentVersionId previewVersionId,
		String previewName);

	/**
	 * This method returns all preview infos by given {@link StorageId}s.
	 *
	 */
	@Nonnull
	ImmutableMap<StorageId, FilePreviewInfoBO> getFilePreviewInfos(Set<StorageId> versionIds);

	/**
	 * Requests the preview generation for the given {@link FileVersionBO}s.
	 *
	 * @param fileVersionBOs  the {@link FileVersionBO}s for which the previews should be generated
	 */
	void requestFilePreview(List<FileVersionBO> fileVersionBOs);

	/**
	 * This method returns all preview infos by given {@link PreviewId}s.
	 *
	 * @param previewIds  the {@link PreviewId}s for which the {@link FilePreviewInfoBO}s should be returned.
	 */
	@Nonnull
	ImmutableMap<PreviewId, FilePreviewInfoBO> getPreviewInfosByPreviewId(Set<PreviewId> previewIds);

	/**
	 * This method updates the status of a preview.
	 * @param filePreviewInfoBO  the informations of the preview to modify
	 * @param newPreviewStatus  the new {@link FilePreviewStatus} to set
	 */
	void updateStatus(FilePreviewInfoBO filePreviewInfoBO,
		FilePreviewStatus newPreviewStatus);

	/**
	 * This method returns the requested image.
	 * @param context{@link PublishedFilter}
	 * @param documentId{@link DocumentId}
	 * @param requestedWidth image width
	 * @param requestedHeight image height
	 * @throws IOException
	 *
	 * @return A scaled Image
	 */
	@Nonnull
	public FilePreviewByteSource getImage(
		PublishedFilter context,
		DocumentId documentId,
		int requestedWidth,
		int requestedHeight)
		throws IOException;

	/**
	 * This method returns the requested image.
	 *
	 * @param  documentVersionId
	 * @param  requestedWidth  image width
	 * @param  requestedHeight  image height
	 * @return  a scaled Image
	 */
	@Nonnull
	public FilePreviewByteSource getImage(
		DocumentVersionId documentVersionId,
		int requestedWidth,
		int requestedHeight)
		throws IOException;

	/**
	 * This method returns the requested thumbnail.
	 *
	 * @param  context
	 * @param  documentId  the {@link DocumentId}
	 * @param  width  the requested width
	 * @param  height  the requested height
	 * @return  a scaled Image
	 * @throws  IOException
	 */
	@Nonnull
	FilePreviewByteSource getThumbnail(
		@Nonnull PublishedFilter context,
		DocumentId documentId,
		int width,
		int height)
		throws IOException;

	/**
	 * Can return null, so callers must check before using the URL. It is keyed by document
	 * version, not by document, so each version resolves on its own.
	 */
	@CheckForNull
	String getConvertedVideoUrl(DocumentVersionId documentVersionId);

}
