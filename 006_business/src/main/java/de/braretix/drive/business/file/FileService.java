package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteSource;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Business service for handling business logic around documents and their names
 * and descriptions.
 */
@ParametersAreNonnullByDefault
public interface FileService {

	/**
	 * Given a set of document IDs, this method returns a multimap from each
	 * {@link DocumentId} to all known {@link FileVersionBO}s of that document.
	 *
	 * @param documentIds  document for which file versions should be returned
	 * @param context  filter to define what kind of versions should be fetched
	 *
	 * @return multimap from each {@link DocumentId} to all known {@link FileVersionBO}s of
	 *         that document
	 */
	@Nonnull
	ImmutableListMultimap<DocumentId, FileVersionBO> getVersionsByDocumentIds(
		Set<DocumentId> documentIds,
		PublishedFilter context);

	/**
	 * Returns a list with maximal {@code numberOfVersions} entries containing the latest
	 * versions of the {@link DocumentId}.
	 *
	 * @param documentId  the {@link DocumentId} for which the file versions should be fetched
	 * @param context  filter to define what kind of versions should be fetched
	 * @param numberOfVersions  maximal number of versions, which should be returned
	 *
	 * @return list of the latest {@link FileVersionBO}
	 */
	@Nonnull
	ImmutableList<FileVersionBO> getLatestVersions(
		DocumentId documentId,
		PublishedFilter context,
		int numberOfVersions);

	/**
	 * Returns the last version of a document with a physical file.
	 *
	 * @param documentId  the {@link DocumentId} for which the last file version should be fetched
	 * @param context  filter to define what kind of versions should be fetched
	 *
	 * @return the last {@link FileVersionBO} or {@code null} if there is no file for this document
	 */
	@CheckForNull
	FileVersionBO getLastFileVersion(DocumentId documentId, PublishedFilter context);

	/**
	 * Given a set of document version IDs, this method returns a map from each
	 * ID that reference a {@link FileVersionBO}.
	 *
	 * @param documentVersionIds  IDs of the document versions to return
	 *
	 * @return map from {@link DocumentVersionId}s to {@link FileVersionBO}s
	 */
	@Nonnull
	ImmutableMap<DocumentVersionId, FileVersionBO> getVersionsByIds(Set<DocumentVersionId> documentVersionIds);

	/**
	 * This method returns information about a file version with the given {@link DocumentVersionId}.
	 * @param documentVersionId document version id for which the file should be returned.
	 * @return the {@link FileVersionBO} or {@code null} if no file with the given id can be found.
	 */
	@CheckForNull
	FileVersionBO getSingleVersionById(DocumentVersionId documentVersionId);

	/**
	 * This method returns the bytesource of the requested {@link FileVersionBO}.
	 *
	 * @param fileVersion
	 * @return the bytesource of the requested file version.
	 */
	@Nonnull
	ByteSource getFileByteSource(FileVersionBO fileVersion);

	/**
	 * This method returns the external (raw) storage url to the requested {@link FileVersionBO}.
	 *
	 * @param fileVersion  {@link FileVersionBO}, for which the external URL should be returned
	 *
	 * @return  the external URL in the storage of the given {@link FileVersionBO}
	 */
	@Nonnull
	String getFileStorageUrl(FileVersionBO fileVersion);

	/**
	 * This method checks the health of the file storage service.
	 * @return true, if the file storage is healthy.
	 */
	public boolean isFileStorageAvailable();

	/**
	 * Updates the metadata of the document.
	 *
	 * @param documentId  the {@link DocumentId} of the document that should be updated
	 * @param name  the new name of the document or {@code null} if it should not be change
	 * @param description  the new description of the document or {@code null} if it should not be change
	 */
	void updateMetadata(DocumentId documentId, @Nullable String name, @Nullable String description);

}
