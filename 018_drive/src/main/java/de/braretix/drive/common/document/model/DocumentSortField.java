package de.braretix.drive.common.document.model;

/**
 * Columns a document listing can be sorted by; DocumentSortParams resolves its default field by
 * name from NAME.
 */
public enum DocumentSortField {
  NAME, TYPE, OWNER, SIZE, LAST_MODIFIED
}
