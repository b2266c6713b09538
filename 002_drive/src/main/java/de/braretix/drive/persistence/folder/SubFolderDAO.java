package de.braretix.drive.persistence.folder;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Map;
import java.util.Set;

/**
 * Manages the parent/child relations between folder versions and the document versions they contain.
 */
public interface SubFolderDAO {
	/**
	 * Inserts all sub folders.
	 *
	 * @param childsPerParent the parent to sub folder mapping.
	 */
	void insertFolderVersionRelations(SetMultimap<DocumentVersionId, ? extends DocumentVersionId> childsPerParent);

	/**
	 * Returns all sub folders of that folder version.
	 *
	 * @param folderVersions to query.
	 * @return all sub folders of the folders specified.
	 */
	ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> getSubFoldersByIds(Set<DocumentVersionId> folderVersions);

	/**
	 * Deletes parent child relations by child id.
	 *
	 * @param documentVersionIds to query.
	 */
	void deleteByChildIds(Set<? extends DocumentVersionId> documentVersionIds);

	/**
	 * Returns the distinct parent of the children.
	 *
	 * @param documentVersionIds the child document versions to query.
	 * @return newest parent for each child.
	 */
	ImmutableMap<DocumentVersionId, DocumentVersionId> getCurrentParentsOfDocumentVersions(Set<DocumentVersionId> documentVersionIds);

	/**
	 * Return the current parent for the document of document version.
	 *
	 * @param documentId to query.
	 * @return current parent of the document.
	 */
	DocumentVersionId getCurrentParentOfDocumentVersion(DocumentVersionId documentId);

	/**
	 * Deletes all rows from the sub folder table that have been inserted with the changes specified from the parents.
	 *
	 * @param parentChanges to delete.
	 */
	void deleteByParentIntroducedInChange(Set<DocumentVersionId> parentChanges);

	/**
	 * Returns all document versions that are the latest version and a child of the root version.
	 *
	 * @param rootFolderId of the item.
	 * @return document versions that are direct and indirect children of this folder. The latest version of the documents are guaranteed.
	 */
	Map<DocumentId, DocumentVersionId> getAllDocumentsWithLatestVersionInFolder(DocumentVersionId rootFolderId);

	/**
	 * Inserts parent relations between the change and the document versions introduced in it.
	 *
	 * @param changeId to query.
	 */
	void insertParentRelationshipForDocumentsInChange(DocumentVersionId changeId);

	/**
	 * Updates a parent relationships from one change to another.
	 * <p>Used when surpassing document versions introduced in one change with document versions from another.
	 *
	 * @param from from this change.
	 * @param to   to this change.
	 */
	void updateParentRelationshipForChange(DocumentVersionId from, DocumentVersionId to);

	/**
	 * Deletes all sub folder relations for a specific item.
	 *
	 * @param itemId of the item.
	 */
	void deleteAllForItem(ItemId itemId);

	/**
	 * Relinks a child index from an old to a new document version.
	 *
	 * @param parentVersionId   parent version id.
	 * @param oldChildVersionId old child version id.
	 * @param newChildVersionId new child version id.
	 */
	void relinkChild(
			DocumentVersionId parentVersionId,
			DocumentVersionId oldChildVersionId,
			DocumentVersionId newChildVersionId);
}
