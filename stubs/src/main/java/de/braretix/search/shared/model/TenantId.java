// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import java.util.UUID;

public record TenantId(UUID id) {
}
