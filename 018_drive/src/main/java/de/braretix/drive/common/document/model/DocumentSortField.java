package de.braretix.drive.common.document.model;

public enum DocumentSortField {
  NAME, OWNER, SIZE, LAST_MODIFIED
}
