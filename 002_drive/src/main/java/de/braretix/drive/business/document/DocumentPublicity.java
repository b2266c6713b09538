/*
 * Two-valued visibility flag of a document: public or private.
 */
package de.braretix.drive.business.document;

public enum DocumentPublicity {
  PUBLIC,
  PRIVATE;
}
