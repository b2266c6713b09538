/*
 * Common view of a detail response for a file or folder: the entry, its path and a download total.
 */
package de.braretix.drive.rest.models;

public interface DocumentDetails {
  public DocumentPath getDocumentPath();

  public DocumentListEntry getDocument();

  int getOverallDownloads();
}
