/*
 * Immutable record of one queued search-index job: the queue entry's id, the document to index,
 * and the kind of index work to run, each returned unchanged by its getter.
 */
package de.braretix.drive.persistence.search.model;

import de.braretix.drive.common.document.model.DocumentId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SearchIndexQueueEntryBO {
	private final SearchIndexQueueEntryId _id;
	private final DocumentId _documentId;
	private final SearchIndexType _indexType;

	/**
	 * Arguments are not checked here; non-null is only declared by the class annotation.
	 */
	public SearchIndexQueueEntryBO(final SearchIndexQueueEntryId id, final DocumentId documentId,
			final SearchIndexType indexType) {
		_id = id;
		_documentId = documentId;
		_indexType = indexType;
	}

	@Nonnull
	public SearchIndexQueueEntryId getId() {
		return _id;
	}

	@Nonnull
	public DocumentId getDocumentId() {
		return _documentId;
	}

	@Nonnull
	public SearchIndexType getIndexType() {
		return _indexType;
	}
}
