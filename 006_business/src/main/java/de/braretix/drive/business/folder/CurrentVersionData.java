/*
 * Holds a document with its current version, the set of version IDs on its path and its newest
 * change. All four fields are set once by the constructor and then only read through the getters.
 */
package de.braretix.drive.business.folder;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Current version of a document together with its path and newest change.
 */
@ParametersAreNonnullByDefault
public class CurrentVersionData {

	private final DocumentVersionId _documentVersionId;
	private final ImmutableSet<DocumentVersionId> _path;
	private final ChangeBO _newestChange;
	private final DocumentId _documentId;

	/**
	 * Nothing is checked here even though every getter is marked non-null, so callers must pass
	 * non-null values. The path set is stored as given.
	 */
	public CurrentVersionData(final DocumentId documentId, final DocumentVersionId documentVersionId,
		final ImmutableSet<DocumentVersionId> path, final ChangeBO newestChange) {
		_documentId = documentId;
		_documentVersionId = documentVersionId;
		_path = path;
		_newestChange = newestChange;
	}

	@Nonnull
	public DocumentId getDocumentId() {
		return _documentId;
	}

	@Nonnull
	public DocumentVersionId getDocumentVersionId() {
		return _documentVersionId;
	}

	@Nonnull
	public ChangeBO getNewestChange() {
		return _newestChange;
	}

	@Nonnull
	public ImmutableSet<DocumentVersionId> getPath() {
		return _path;
	}
}
