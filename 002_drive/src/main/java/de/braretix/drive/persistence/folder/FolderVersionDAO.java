package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Set;

/**
 * A folder version is a document_version row plus a folder_version row with the same id. Reads
 * join both tables. Inserts, deleteByIds and deleteAllForItem write both.
 * deleteIntroducedByChanges removes only the folder_version rows. Lookups by id or change return
 * only versions whose change id has a matching change row.
 */
public interface FolderVersionDAO {
	/**
	 * Creates a folder version create model.
	 *
	 * @return a new create model with a random id.
	 */
	FolderVersionCreateModel folderVersionCreateModel();

	/**
	 * Inserts all folder versions.
	 *
	 * @param folderVersions a collection of folder versions.
	 */
	void insertFolderVersions(final Iterable<FolderVersionCreateModel> folderVersions);

	/**
	 * Returns the folder versions with the ids provided.
	 *
	 * @param folderVersionIds the folder version ids.
	 * @return the existing versions.
	 */
	ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(Set<DocumentVersionId> folderVersionIds);

	/**
	 * Returns a single folder version by its id.
	 *
	 * @param folderVersionId the folder version id.
	 * @return the folder version; fails if it does not exist.
	 */
	FolderVersionBO getFolderVersionById(DocumentVersionId folderVersionId);

	/**
	 * Returns all folder versions found in the changes.
	 *
	 * @param changeIds the changes to search.
	 * @return this map will be empty if no folder versions have been found.
	 */
	ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getFolderVersionsByChangeIds(Set<DocumentVersionId> changeIds);

	/**
	 * Gets all versions for the specified collection of {@code DocumentId}s. The keys of the returned {@link
	 * ImmutableSetMultimap} are the same as the provided {@code DocumentId}s. But some {@code DocumentId}s may map to multiple {@code
	 * DocumentVersionId}s.
	 *
	 * @param ids the document ids.
	 * @return a multimap with all versions of all documents identified by the provided ids.
	 */
	ImmutableSetMultimap<DocumentId, DocumentVersionId> getVersionsByDocumentIds(Set<DocumentId> ids);

	/**
	 * Deletes the folder version that were introduced with this change.
	 *
	 * @param changeIds the changes to delete the folder versions from.
	 */
	void deleteIntroducedByChanges(Set<DocumentVersionId> changeIds);

	/**
	 * Deletes all folder versions with id in this set.
	 *
	 * @param ids of the folder versions.
	 */
	void deleteByIds(Set<DocumentVersionId> ids);

	/**
	 * Deletes all folder versions for a specific item.
	 *
	 * @param itemId of the item.
	 */
	void deleteAllForItem(ItemId itemId);

	/**
	 * Sets the change date and owner of a folder version.
	 */
	void updateChangeDateAndOwner(DocumentVersionId folderVersionId, Instant changeDate, PersonId owner);
}
