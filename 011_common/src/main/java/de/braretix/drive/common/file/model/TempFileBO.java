/*
 * Immutable record of an uploaded temporary file: its own TempFileId, the owner, the storage id,
 * name, MIME type, size and upload time. Unlike FileVersionBO it carries no document, version or
 * item ids.
 */
package de.braretix.drive.common.file.model;

import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class TempFileBO {

    private final TempFileId _id;
    private final String _name;
    private final String _mimeType;
    private final StorageId _storageId;
    private final PersonId _owner;
    private final long _fileSize;
    private final DateTime _uploadDate;

    /**
     * Parameter order is id, name, owner, storageId, mimeType, fileSize, uploadDate, which differs
     * from FileInfo's, so positional calls must follow this signature; values are stored
     * unchecked.
     */
    public TempFileBO(final TempFileId id, final String name, final PersonId owner,
                      final StorageId storageId, final String mimeType,
                      final long fileSize, final DateTime uploadDate) {
        this._id = id;
        this._name = name;
        this._mimeType = mimeType;
        this._fileSize = fileSize;
        this._storageId = storageId;
        this._owner = owner;
        this._uploadDate = uploadDate;
    }

    @Nonnull
    public TempFileId getId() {
        return _id;
    }

    @Nonnull
    public StorageId getStorageId() {
        return _storageId;
    }

    @Nonnull
    public PersonId getOwner() {
        return _owner;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    @Nonnull
    public String getMimeType() {
        return _mimeType;
    }

    public long getFileSize() {
        return _fileSize;
    }

    /**
     * Joda DateTime as given to the constructor, with no conversion.
     */
    @Nonnull
    public DateTime getUploadDate() {
        return _uploadDate;
    }
}
