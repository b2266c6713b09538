/*
 * Static helpers shared by the Drive search loader: deciding whether a document version may be
 * indexed, and turning a search id back into a Drive document id.
 */
package de.braretix.drive.batch.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.search.shared.model.SearchableId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SearchUtils {

    private SearchUtils() {
        // no instances
    }

    public static boolean isSearchable(@Nullable final DocumentVersionBO documentVersion) {
        if (documentVersion == null) {
            return false;
        }
        // Searchability comes from the type of the version's item, not from the version.
        ItemType.Searchability searchability = documentVersion.getItemId().getType().getSearchability();
        return documentVersion.accept(new DocumentVersionBO.Visitor<>() {
            @Override
            @Nonnull
            public Boolean visit(final FileVersionBO file) {
                // FULL indexes every file. DOCUMENTS_ONLY excludes MIME types starting with image
                // or video, so image/png is excluded and application/pdf is kept. Any other level
                // excludes files.
                return switch (searchability) {
                    case FULL -> true;
                    case DOCUMENTS_ONLY -> {
                        String mimeType = file.getMimeType();
                        yield !mimeType.startsWith("image") && !mimeType.startsWith("video");
                    }
                    default -> false;
                };
            }

            @Override
            @Nonnull
            public Boolean visit(final FolderVersionBO folder) {
                // Folders are indexed only under FULL.
                return searchability == ItemType.Searchability.FULL;
            }
        });
    }

    @Nonnull
    public static DocumentId toDocumentId(final SearchableId searchableId) {
        // Only DRIVE_DOCUMENT ids convert. The value must be a UUID string, or UUID.fromString
        // throws IllegalArgumentException.
        if (!"DRIVE_DOCUMENT".equals(searchableId.getType())) {
            throw new IllegalStateException("Type of SearchableId is not a documentId: " + searchableId.toCanonicalId());
        }
        return new DocumentId(UUID.fromString(searchableId.getValue()));
    }

}
