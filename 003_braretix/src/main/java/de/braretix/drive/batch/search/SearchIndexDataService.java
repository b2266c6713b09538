/*
 * Loads one IndexerData snapshot for a batch of documents, each mapped to the index types it
 * needs. The Drive loader requests only METADATA.
 */
package de.braretix.drive.batch.search;

import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.search.shared.model.SolrIndexType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SearchIndexDataService {

    @Nonnull
    IndexerData getIndexData(SetMultimap<DocumentId, SolrIndexType> documents);

}
