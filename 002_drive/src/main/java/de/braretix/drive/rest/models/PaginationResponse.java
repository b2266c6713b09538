/*
 * Generic page of results with its offset, limit and overall match count.
 */
package de.braretix.drive.rest.models;

import java.util.Collection;

public record PaginationResponse<T>(Collection<T> data, int offset, int limit, int totalCount) {}
