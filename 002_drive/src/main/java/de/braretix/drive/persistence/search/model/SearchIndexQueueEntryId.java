/*
 * Typed long identifier for a search-index queue entry, kept distinct from other ids.
 */
package de.braretix.drive.persistence.search.model;

import de.braretix.drive.common.model.LongId;

public class SearchIndexQueueEntryId extends LongId {

	public SearchIndexQueueEntryId(final long id) {
		super(id);
	}

}
