/*
 * One response listing document entries, with an optional path and a separate count. Nothing ties
 * the count to documents.size(), so it can describe more documents than the list holds.
 */
package de.braretix.drive.rest.models;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@Schema(description = "A list of documents")
@ParametersAreNonnullByDefault
public class DocumentList {
	private final DocumentPath _documentPath;

	private final List<DocumentListEntry> _documents;

	private final long _numberOfDocs;

	public DocumentList(@Nullable final DocumentPath path, final List<DocumentListEntry> documents,
			final long totalSize) {
		_documents = documents;
		_numberOfDocs = totalSize;
		_documentPath = path;
	}

	@Schema(description = "The files and folders matching the given parameters", required = true)
	@Nonnull
	public List<DocumentListEntry> getDocuments() {
		return _documents;
	}

	@CheckForNull
	@Schema(description = "Optional path to root folder of the document list.", required = false)
	public DocumentPath getDocumentPath() {
		return _documentPath;
	}

	@Schema(description = "Number of documents available for the requested parameters.", required = true)
	public long getNumberOfDocs() {
		return _numberOfDocs;
	}
}
