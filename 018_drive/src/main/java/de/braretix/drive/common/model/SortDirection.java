/*
 * Ascending or descending order for a sorted list.
 */
package de.braretix.drive.common.model;

public enum SortDirection {
  ASC,
  DESC;

}
