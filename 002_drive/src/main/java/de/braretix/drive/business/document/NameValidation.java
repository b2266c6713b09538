/*
 * Chooses whether invalid names are cleaned or rejected with an exception.
 */
package de.braretix.drive.business.document;

public enum NameValidation {
  CLEAN_NAME,
  THROW_EXCEPTION
}
