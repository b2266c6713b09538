package de.braretix.drive.persistence.search;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The create class for an entry for the search index queue.
 *
 */
@ParametersAreNonnullByDefault
public class SearchIndexQueueEntryCreateModel {

    /**
     * Package-private fields read by name through #{_documentId} and #{_indexType} in
     * SearchIndexQueueMapper.insertEntry; renaming them breaks that insert.
     */
    DocumentId _documentId;

    SearchIndexType _indexType;

    /**
     * Instances come from SearchIndexQueueDAO.createModel. A field left unset is inserted as null.
     */
    SearchIndexQueueEntryCreateModel() {
        // Empty constructor.
    }

    /**
     * Sets the document id to insert.
     *
     * @param documentId The document id to insert.
     *
     * @return This object, for chaining.
     */
    @Nonnull
    public SearchIndexQueueEntryCreateModel setDocumentId(final DocumentId documentId) {
        _documentId = documentId;
        return this;
    }

    /**
     * Sets the {@link SearchIndexType} to insert.
     *
     * @param indexType The {@link SearchIndexType} to insert.
     *
     * @return This object, for chaining.
     */
    @Nonnull
    public SearchIndexQueueEntryCreateModel setIndexType(final SearchIndexType indexType) {
        _indexType = indexType;
        return this;
    }

}
