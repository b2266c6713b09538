/*
 * A chainable builder that holds the column values for one temp_file row. Each setter returns
 * this, and the id is fixed at construction from a random TempFileId.
 * TempFileMapper.insertTempFile reads the underscore fields by name, so these field names are part
 * of the SQL contract.
 */
package de.braretix.drive.persistence.file;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.VideoTeaserId;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public class TempFileCreateModel
{
    /**
     * Extracts the storage id from a model, as a Guava Function for use in collection transforms.
     */
    public static final Function<TempFileCreateModel, StorageId> TO_STORAGE_ID =
            new NullPermeableFunction<TempFileCreateModel, StorageId>()
            {
                @Override
                protected StorageId applySafe(final TempFileCreateModel input)
                {
                    return input.getStorageId();
                }
            };

    /**
     * The fields are package-private and read by name in the insert statement. _fileSize stays 0
     * if setFilesize is never called.
     */
    final TempFileId _id;

    String _mimeType;

    long _fileSize;

    StorageId _storageId;

    String _name;

    PersonId _owner;

    Instant _uploadDate;

    /**
     * Null means no teaser, and it is stored as a NULL video_teaser_id.
     */
    @Nullable VideoTeaserId _videoTeaserId;

    /**
     * Package-private. TempFileDAOImpl.tempFileCreateModel is the way callers here obtain a model,
     * and each one gets its own freshly generated random id.
     */
    TempFileCreateModel()
    {
        this(TempFileId.random());
    }

    private TempFileCreateModel(final TempFileId id)
    {
        _id = id;
    }

    public TempFileCreateModel setMimeType(final String mimeType)
    {
        _mimeType = mimeType;
        return this;
    }

    public TempFileCreateModel setFilesize(final long filesize)
    {
        _fileSize = filesize;
        return this;
    }

    public TempFileCreateModel setStorageId(final StorageId storageId)
    {
        _storageId = storageId;
        return this;
    }

    public TempFileCreateModel setName(final String name)
    {
        _name = name;
        return this;
    }

    public TempFileCreateModel setOwner(final PersonId owner)
    {
        _owner = owner;
        return this;
    }

    public TempFileCreateModel setVideoTeaserId(final @Nullable VideoTeaserId videoTeaserId)
    {
        _videoTeaserId = videoTeaserId;
        return this;
    }

    public TempFileId getId()
    {
        return _id;
    }

    public @Nullable StorageId getStorageId()
    {
        return _storageId;
    }

    public TempFileCreateModel setUploadDate(final Instant date)
    {
        _uploadDate = date;
        return this;
    }

    public @Nullable VideoTeaserId getVideoTeaserId()
    {
        return _videoTeaserId;
    }
}
