/*
 * Immutable record of a newly created folder for the changes view, holding its document ID, name,
 * owner and change date; visitors reach it through accept.
 */
package de.braretix.drive.business.change;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.model.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class NewFolderTrigger extends AbstractImmutableEqualsObject implements ChangeTrigger {

    private final DocumentId _documentId;
    private final String _newName;
    private final PersonId _owner;
    private final DateTime _changeDate;

    public NewFolderTrigger(DocumentId documentId, String newName, PersonId owner,
            DateTime changeDate) {
        // Unlike NewFileTrigger, all four values go to the superclass; owner and change date have
        // no getters and are otherwise only exposed through toString.
        super(documentId, newName, owner, changeDate);
        _documentId = documentId;
        _newName = newName;
        _owner = owner;
        _changeDate = changeDate;
    }

    @Nonnull
    public DocumentId getDocumentId() {
        return _documentId;
    }

    @Nonnull
    public String getNewName() {
        return _newName;
    }

    /**
     * Selects the visitor's visit overload that accepts NewFolderTrigger and returns its result
     * unchanged.
     */
    @Override
    public <T> T accept(Visitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this) //
                .add("documentId", _documentId) //
                .add("newName", _newName) //
                .add("owner", _owner) //
                .add("changeDate", _changeDate) //
                .toString();
    }
}
