/*
 * Builds IndexerData from a multimap that names the index types wanted for each document id; the
 * loader asks only for METADATA.
 */
package de.braretix.drive.business.search;

import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.search.shared.model.SolrIndexType;

public interface SearchIndexDataService
{
	IndexerData getIndexData(SetMultimap<DocumentId, SolrIndexType> documents);
}
