/*
 * Kinds of document a client can ask to create; NewDocument carries one of these two values.
 */
package de.braretix.drive.rest.models;

public enum DocumentType {
  FILE,
  FOLDER;
}
