package de.braretix.drive.persistence.folder;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.persistence.document.DocumentVersionCreateModel;

public class FolderVersionCreateModel extends DocumentVersionCreateModel<FolderVersionCreateModel> {
	/**
	 * Constructor.
	 */
	FolderVersionCreateModel() {
		super(DocumentVersionId.random());
	}

	/**
	 * Constructor.
	 *
	 * @param id the fixed id for tests.
	 */
	@VisibleForTesting
	public FolderVersionCreateModel(final DocumentVersionId id) {
		super(id);
	}

	@Override
	protected FolderVersionCreateModel self() {
		return this;
	}

	/**
	 * Sets this document version as the root version.
	 *
	 * @param published true if the root version is published; false otherwise.
	 * @return self reference.
	 */
	public FolderVersionCreateModel setIsRoot(final boolean published) {
		// A root version is its own change, so its change id is its own id, and it is named
		// "root". A published root also records itself as its first published change. An
		// unpublished root leaves that null.
		return setChangeId(getId()).setName("root").setFirstPublishedChangeId(published ? getId() : null);
	}

	public FolderVersionCreateModel newVersionOf(FolderVersionBO businessObject) {
		return super.newVersionOf(businessObject);
	}
}
