/*
 * Static helpers that decide whether a document version is searchable and turn a search id back
 * into a document id.
 */
package de.braretix.drive.business.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.search.shared.model.SearchableId;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public final class SearchUtils
{

	private SearchUtils()
	{
		// utility class
	}

	/**
	 * Null is never searchable. A file needs a tenant id: under FULL searchability every file
	 * passes, under DOCUMENTS_ONLY mime types starting with image or video fail, e.g. "image/png"
	 * false and "application/pdf" true, and any other searchability fails. A folder passes only
	 * under FULL.
	 */
	public static boolean isSearchable(final @Nullable DocumentVersionBO documentVersion)
	{
		if (documentVersion == null) {
			return false;
		}
		ItemType.Searchability searchability =
			documentVersion.getItemId().getType().getSearchability();
		return documentVersion.accept(new DocumentVersionBO.Visitor<Boolean>() {
			@Override
			public Boolean visit(final FileVersionBO file)
			{
				if (file.getTenantId() == null) {
					return false;
				}
				switch (searchability) {
				case FULL:
					return true;
				case DOCUMENTS_ONLY:
					String mimeType = file.getMimeType();
					return !(mimeType.startsWith("image") || mimeType.startsWith("video"));
				default:
					return false;
				}
			}

			@Override
			public Boolean visit(final FolderVersionBO folder)
			{
				return searchability == ItemType.Searchability.FULL;
			}
		});
	}

	/**
	 * Accepts only ids of type DRIVE_DOCUMENT and throws IllegalStateException for any other type;
	 * the value must parse as a UUID, otherwise UUID.fromString throws.
	 */
	public static DocumentId toDocumentId(final SearchableId searchableId)
	{
		if (!"DRIVE_DOCUMENT".equals(searchableId.getType())) {
			throw new IllegalStateException(
				"Type of SearchableId is not a documentId: " + searchableId.toCanonicalId());
		}
		return new DocumentId(UUID.fromString(searchableId.getValue()));
	}
}
