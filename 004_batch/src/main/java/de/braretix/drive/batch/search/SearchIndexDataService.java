package de.braretix.drive.batch.search;

import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service that loads necessary search index data for indexing a document.
 */
@ParametersAreNonnullByDefault
public interface SearchIndexDataService {

  /**
   * Returns the IndexerData that manages all data necessary for indexing a document. Document ids
   * used as key point to required search index types for this document id.
   *
   * @param documentIndexTypes documents to filter by SearchIndexType
   * @return indexer data containing required data to index a document
   */
  @Nonnull
  IndexerData getIndexData(
      final SetMultimap<DocumentId, SearchIndexType> documentIndexTypes);

}
