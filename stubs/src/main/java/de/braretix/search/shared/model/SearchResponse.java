// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import java.util.List;

/** One page of results and the number of all hits. */
public final class SearchResponse {

    private final List<SearchResult> _results;

    private final long _totalCount;

    public SearchResponse(final List<SearchResult> results, final long totalCount) {
        _results = results;
        _totalCount = totalCount;
    }

    public List<SearchResult> getResults() {
        return _results;
    }

    public long getTotalCount() {
        return _totalCount;
    }
}
