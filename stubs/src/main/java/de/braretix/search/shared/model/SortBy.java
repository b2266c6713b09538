// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

public enum SortBy {
    SCORE,
    NAME,
    MODIFY_DATE
}
