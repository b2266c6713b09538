/*
 * Immutable response wrapper for a list of entries, together with a total count and an optional
 * path for the list's folder.
 */
package de.braretix.drive.rest.models;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.jspecify.annotations.Nullable;

@Schema(description = "A list of documents")
public class DocumentList {
    /**
     * totalSize is passed separately from the list, so the two may differ; for example, documents
     * could hold 20 entries while totalSize is 135.
     */
    public DocumentList(final @Nullable DocumentPath path, final List<DocumentListEntry> documents,
            final long totalSize) {
        // The list reference is stored without copying, so any later change the caller makes to it
        // shows through getDocuments.
        this._documents = documents;
        this._numberOfDocs = totalSize;
        this._documentPath = path;
    }
    
    /**
     * Null when the list has no folder path, matching the optional schema entry.
     */
    private final @Nullable DocumentPath _documentPath;
    
    @Schema(description = "Optional path to root folder of the document list.", required = false)
    public @Nullable DocumentPath getDocumentPath() {
        return _documentPath;
    }
    
    private final List<DocumentListEntry> _documents;
    
    @Schema(description = "The files and folders matching the given parameters", required = true)
    public List<DocumentListEntry> getDocuments() {
        return this._documents;
    }

    private final long _numberOfDocs;

    @Schema(description = "Number of documents available for the requested parameters.", required = true)
    public long getNumberOfDocs() {
        return this._numberOfDocs;
    }
}
