package de.braretix.drive.rest.models;

/**
 * Defines the available sort criteria for shares.
 */
public enum ShareSortOrder {
  /**
   * Jackson matches request values against these names by default, so renaming changes the API.
   */
  NAME, SUBSCRIBED, LAST_MODIFIED, MODIFIED_BY
}
