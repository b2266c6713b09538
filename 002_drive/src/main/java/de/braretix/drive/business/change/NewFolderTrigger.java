/*
 * Records that a folder was created, holding its document id, name, owner and change date; through
 * accept, a ChangeTrigger.Visitor is routed to its NewFolderTrigger overload.
 */
package de.braretix.drive.business.change;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.time.Instant;

/**
 * A {@link ChangeTrigger} describing a new folder being created.
 */
public class NewFolderTrigger extends AbstractImmutableEqualsObject implements ChangeTrigger {

	/** The document-Id of the folder. */
	private final DocumentId _documentId;

	/**
	 * The new name of the folder corresponding to the {@link #_documentId}.
	 */
	private final String _newName;

	/**
	 * Owner and change date have no getter here; outside the class they show up only in toString
	 * and in the values handed to the superclass.
	 */
	private final PersonId _owner;

	private final Instant _changeDate;

	public NewFolderTrigger(final DocumentId documentId, final String newName, final PersonId owner, final Instant changeDate) {
		// Unlike NewFileTrigger, which omits owner and change date, this trigger hands all four of
		// its values to the superclass constructor.
		super(documentId, newName, owner, changeDate);
		_documentId = documentId;
		_newName = newName;
		_owner = owner;
		_changeDate = changeDate;
	}

	public DocumentId getDocumentId() {
		return _documentId;
	}

	public String getNewName() {
		return _newName;
	}

	@Override
	public <T> T accept(final Visitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("documentId", _documentId).add("newName", _newName).add("owner", _owner).add("changeDate", _changeDate).toString();
	}
}
