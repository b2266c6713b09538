/*
 * Holds an uploaded temporary file: its id, name, owner, storage id, MIME type, size, upload time,
 * an optional video teaser id and a virus scan status. All fields are final and set once in the
 * constructor. FileInfo.fromTempFileBO reads the name, MIME type, size, storage id, id and teaser
 * id from it when the upload becomes a file.
 */
package de.braretix.drive.common.file.model;

import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TempFileBO {

    private final TempFileId _id;
    private final String _name;
    private final String _mimeType;
    private final StorageId _storageId;
    private final PersonId _owner;
    private final long _fileSize;
    private final Instant _uploadDate;
    private final VideoTeaserId _videoTeaserId;
    private final VirusScanStatus _virusScanStatus;

    /**
     * The parameter order differs from the field order, so callers must pass the owner third and
     * the storage id fourth; the video teaser id is the only parameter allowed to be null.
     */
    public TempFileBO(
            TempFileId id,
            String name,
            PersonId owner,
            StorageId storageId,
            String mimeType,
            long fileSize,
            Instant uploadDate,
            @Nullable VideoTeaserId videoTeaserId,
            VirusScanStatus virusScanStatus) {
        _id = id;
        _name = name;
        _mimeType = mimeType;
        _fileSize = fileSize;
        _storageId = storageId;
        _owner = owner;
        _uploadDate = uploadDate;
        _videoTeaserId = videoTeaserId;
        _virusScanStatus = virusScanStatus;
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

    @Nonnull
    public Instant getUploadDate() {
        return _uploadDate;
    }

    @Nullable
    public VideoTeaserId getVideoTeaserId() {
        return _videoTeaserId;
    }

    @Nonnull
    public VirusScanStatus getVirusScanStatus() {
        return _virusScanStatus;
    }
}
