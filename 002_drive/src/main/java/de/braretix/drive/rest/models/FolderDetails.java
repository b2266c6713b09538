/*
 * Detail response for a folder, tagged FOLDER_DETAILS, holding the entry, its path and an overall
 * download count.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("FOLDER_DETAILS")
public class FolderDetails implements DocumentDetails {

  private final DocumentListEntry _folder;
  private final DocumentPath _path;
  private final int _overallDownloads;

  /**
   * The order is folder, path, count; FileDetails puts tags between path and count instead.
   */
  public FolderDetails(
      final DocumentListEntry folder, final DocumentPath path, final int overallDownloads) {
    _folder = folder;
    _path = path;
    _overallDownloads = overallDownloads;
  }

  @Override
  public DocumentPath getDocumentPath() {
    return _path;
  }

  @Override
  public DocumentListEntry getDocument() {
    return _folder;
  }

  @Override
  public int getOverallDownloads() {
    return _overallDownloads;
  }
}
