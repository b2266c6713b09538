/*
 * Carries one page of items together with a total count held as a long.
 */
package de.braretix.drive.rest.models;

import java.util.List;

public record SharePage<T>(List<T> items, long totalItems) {}
