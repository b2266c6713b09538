// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

/** Names of additional fields that every app may index. */
public enum GlobalAdditionalFields {
    FILE_SIZE,
    FILE_TYPE,
    MIME_TYPE
}
