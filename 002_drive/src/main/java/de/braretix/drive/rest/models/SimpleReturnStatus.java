/*
 * Single-constant enum; OK is its only possible value.
 */
package de.braretix.drive.rest.models;

public enum SimpleReturnStatus {
  OK
}
