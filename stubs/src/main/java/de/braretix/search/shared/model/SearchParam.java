// Stand-in for the maker's search-service client library (de.braretix.search.shared).
package de.braretix.search.shared.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * A search of one profile in one tenant: text, types, apps, additional-field filters, paging and sorting. The
 * maker's API has further parameters, which the program passes empty; they keep their place in the long constructor
 * and are not evaluated here.
 */
public record SearchParam(TenantId tenantId, ProfileId profileId, @Nullable String query, Set<SearchType> types,
        Set<JustApp> apps, Map<String, List<String>> additionalFields, int offset, int limit, SortBy sortBy,
        SortDirection sortDirection) {

    public SearchParam(final TenantId tenantId, final ProfileId profileId, final @Nullable String query,
            final Set<SearchType> types, final Set<JustApp> apps, final String unused1, final String unused2,
            final Set<String> unused3, final Set<String> unused4, final Set<String> unused5, final Set<String> unused6,
            final Map<String, List<String>> unused7, final Map<String, List<String>> additionalFields,
            final Map<String, List<String>> unused8, final @Nullable Object unused9, final @Nullable Object unused10,
            final boolean unused11, final int offset, final int limit, final SortBy sortBy,
            final SortDirection sortDirection, final @Nullable Object unused12) {
        this(tenantId, profileId, query, types, apps, additionalFields, offset, limit, sortBy, sortDirection);
    }
}
