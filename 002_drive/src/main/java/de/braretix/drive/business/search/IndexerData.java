/*
 * Read-only view of data loaded ahead of time for a batch of documents: current versions, version
 * paths, folders, changes, role visibilities, documents and items. The loader makes all its
 * lookups against one such view per batch and treats a null from a nullable getter as absent data.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.model.Role;

import org.jspecify.annotations.Nullable;

public interface IndexerData
{
	/**
	 * The loader skips a document when this returns null.
	 */
	@Nullable
	DocumentVersionBO getCurrentDocumentVersion(final DocumentId documentId);

	/**
	 * Returns the ids of the document versions on the path of the given
	 * version.
	 */
	ImmutableCollection<DocumentVersionId> getPath(
		DocumentVersionId documentVersionId);

	/**
	 * The loader drops null results when it builds parent folder lists.
	 */
	@Nullable
	FolderVersionBO getFolder(DocumentVersionId id);

	/**
	 * Takes a nullable id, so a version's first public change can be passed without checking it
	 * first; the loader then falls back to the change date when the result is null.
	 */
	@Nullable
	ChangeBO getChange(@Nullable DocumentVersionId documentChange);

	/**
	 * Returns a set, never null; the loader maps each role to its string form.
	 */
	ImmutableSet<Role> getVisibilities(
		final ItemId itemId,
		final StaticAction action);

	@Nullable
	DocumentBO getDocument(DocumentId documentId);

	@Nullable
	ItemBO getItem(final ItemId id);

}
