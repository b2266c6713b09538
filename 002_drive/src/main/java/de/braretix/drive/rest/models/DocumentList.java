/*
 * Wraps the file and folder entries of a listing response together with an optional path and the
 * total number of matches.
 */
package de.braretix.drive.rest.models;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.jspecify.annotations.Nullable;

@Schema(description = "A list of documents")
public class DocumentList {

  /**
   * May be null; the getter's schema marks this property as optional.
   */
  private final @Nullable DocumentPath _documentPath;
  private final List<DocumentListEntry> _documents;
  /**
   * Taken from the totalSize argument as given, so it need not equal documents.size().
   */
  private final long _numberOfDocs;

  public DocumentList(
      final @Nullable DocumentPath path,
      final List<DocumentListEntry> documents,
      final long totalSize) {
    _documents = documents;
    _numberOfDocs = totalSize;
    _documentPath = path;
  }

  @Schema(description = "The files and folders matching the given parameters", required = true)
  public List<DocumentListEntry> getDocuments() {
    return _documents;
  }

  @Nullable
  @Schema(description = "Optional path to root folder of the document list.", required = false)
  public DocumentPath getDocumentPath() {
    return _documentPath;
  }

  @Schema(
      description = "Number of documents available for the requested parameters.",
      required = true)
  public long getNumberOfDocs() {
    return _numberOfDocs;
  }
}
