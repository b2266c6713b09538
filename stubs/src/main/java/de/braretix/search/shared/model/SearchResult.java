// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

public final class SearchResult {

    private final SearchableId _id;

    public SearchResult(final SearchableId id) {
        _id = id;
    }

    public SearchableId getId() {
        return _id;
    }
}
