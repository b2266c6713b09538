/*
 * Detail response for a file, tagged FILE_DETAILS for Jackson. It bundles the entry with its path,
 * a tags string, a download total and, optionally, its adjacent documents.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonTypeName;

import de.braretix.drive.common.document.model.AdjacentDocuments;

import org.jspecify.annotations.Nullable;

@JsonTypeName("FILE_DETAILS")
public class FileDetails implements DocumentDetails {

  private final DocumentPath _documentPath;
  private final DocumentListEntry _document;
  private final String _tags;
  private final int _overallDownloads;
  /**
   * Stays null when the four-argument constructor is used.
   */
  private final @Nullable AdjacentDocuments _adjacentDocuments;

  /**
   * Convenience form that leaves the adjacent documents null.
   */
  public FileDetails(
      final DocumentListEntry document,
      final DocumentPath path,
      final String tags,
      final int downloads) {
    this(document, path, tags, downloads, null);
  }

  /**
   * The downloads argument is returned by getOverallDownloads. The entry is typed as any
   * DocumentListEntry, so this class does not check that it is a File.
   */
  public FileDetails(
      final DocumentListEntry document,
      final DocumentPath path,
      final String tags,
      final int downloads,
      final @Nullable AdjacentDocuments adjacentDocuments) {
    _documentPath = path;
    _document = document;
    _tags = tags;
    _overallDownloads = downloads;
    _adjacentDocuments = adjacentDocuments;
  }

  @Override
  public DocumentPath getDocumentPath() {
    return _documentPath;
  }

  @Override
  public DocumentListEntry getDocument() {
    return _document;
  }

  public String getTags() {
    return _tags;
  }

  @Override
  public int getOverallDownloads() {
    return _overallDownloads;
  }

  public @Nullable AdjacentDocuments getAdjacentDocuments() {
    return _adjacentDocuments;
  }
}
