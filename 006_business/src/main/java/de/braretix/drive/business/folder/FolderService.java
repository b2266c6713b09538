package de.braretix.drive.business.folder;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.folder.model.FolderVersionBO;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Most reads take a PublishedFilter; folder contents and versions looked up by ID do not.
 */
@ParametersAreNonnullByDefault
public interface FolderService {

	/**
	 * Gets the documents contained in given folders.
	 *
	 * @param folderVersionIds
	 *            folder versions whose contents are to be returned
	 */
	@Nonnull
	ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getFolderContents(
		Set<DocumentVersionId> folderVersionIds);

	/**
	 * Takes no PublishedFilter, because the versions are named directly by ID.
	 */
	@Nonnull
	ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(Set<DocumentVersionId> folderVersionIds);

	/**
	 * Returns the current version of the documents with the given IDs.
	 *
	 * @param documentIds ids to deliver each documents current version
	 * @return map from each requested {@link DocumentId} to the current {@link DocumentVersionId}
	 */
	@Nonnull
	ImmutableMap<DocumentId, DocumentVersionId> getCurrentVersionsOfDocuments(
		Set<DocumentId> documentIds,
		PublishedFilter context);

	/**
	 * Like getCurrentVersionsOfDocuments, but each value also carries the path and newest change,
	 * as CurrentVersionData.
	 */
	@Nonnull
	ImmutableMap<DocumentId, CurrentVersionData> getCurrentVersionDataOfDocuments(
		Set<DocumentId> documentIds,
		PublishedFilter context);

	/**
	 * Gets the parent folders of the given document versions.
	 *
	 * @param documentVersionIds
	 *            version IDs of which to get parent folders
	 */
	@Nonnull
	ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(
		Set<DocumentVersionId> documentVersionIds,
		PublishedFilter context);

	/**
	 * A list multimap keeps the order of the folders under each key, so a path reads as a
	 * sequence.
	 */
	@Nonnull
	ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getPathBOs(
		Set<DocumentVersionId> folderVersionIds,
		PublishedFilter context);

	/**
	 * Returns the newest folder versions of the given documents.
	 *
	 * @param documentIds
	 *            document ids of which to get the newest versions
	 */
	@Nonnull
	public ImmutableMap<DocumentId, FolderVersionBO> getNewestVersionsByIds(
		Set<DocumentId> documentIds, PublishedFilter context);

	/**
	 * Same shape as getCurrentVersionsOfDocuments: at most one DocumentVersionId per requested
	 * document under the given filter.
	 */
	@Nonnull
	ImmutableMap<DocumentId, DocumentVersionId> getLastVersionsOfDocuments(
		Set<DocumentId> documentIds,
		PublishedFilter context);
}
