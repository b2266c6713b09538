/*
 * Immutable record of a lock on a file: the locked document, the person holding it and when it was
 * taken, as a java.time Instant rather than the Joda DateTime used by version objects.
 */
package de.braretix.drive.common.file.model;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FileLockBO {
    /**
     * A locked file is addressed by its DocumentId, not by a storage id.
     */
    private final DocumentId _fileId;
    private final PersonId _owner;
    private final Instant _lockDate;

    public FileLockBO(final DocumentId fileId, final PersonId owner, final Instant lockDate) {
        this._fileId = fileId;
        this._owner = owner;
        this._lockDate = lockDate;
    }

    @Nonnull
    public DocumentId getFileId() {
        return _fileId;
    }

    @Nonnull
    public PersonId getOwner() {
        return _owner;
    }

    @Nonnull
    public Instant getLockDate() {
        return _lockDate;
    }
}
