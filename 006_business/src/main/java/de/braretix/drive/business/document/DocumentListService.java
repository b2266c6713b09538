package de.braretix.drive.business.document;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentSortParams;
import de.braretix.drive.common.document.model.PublishedFilter;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Every parameter is non-null under the annotation, so callers must always give both a sort and a
 * filter. The result covers the current documents of this one folder.
 */
@ParametersAreNonnullByDefault
public interface DocumentListService {
    /**
     * Returns the current documents in the given folder.
     * 
     * @param folderId
     *                     the ID of the folder to list.
     * @param sortParam
     *                     the columns and direction to sort by.
     * @param fileFilter
     *                     the filter to apply to the result.
     * @returns the documents in the given folder.
     */
    @Nonnull
    DocumentListBO getCurrentDocumentList(DocumentId folderId, DocumentSortParams sortParam,
            PublishedFilter fileFilter);
}
