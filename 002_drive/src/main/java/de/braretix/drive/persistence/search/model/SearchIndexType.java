/*
 * Kinds of index work a queue entry can request; each entry holds one.
 */
package de.braretix.drive.persistence.search.model;

public enum SearchIndexType {
	ALL, METADATA, EXPIRATION_DATE, DELETE
}
