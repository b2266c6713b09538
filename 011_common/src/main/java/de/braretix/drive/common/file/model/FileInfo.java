/*
 * Immutable description of a stored file: storage id, name, MIME type and size. TO_STORAGE_ID maps
 * collections of FileInfo to their storage ids with Guava transforms.
 */
package de.braretix.drive.common.file.model;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Information about a file.
 */
@ParametersAreNonnullByDefault
public class FileInfo {

    public static final Function<FileInfo, StorageId> TO_STORAGE_ID =
        new NullPermeableFunction<FileInfo, StorageId>() {

            @Override
            protected StorageId applySafe(final FileInfo input) {
                return input.getStorageId();
            }
        };

    private final String _name;
    private final String _mimeType;
    private final StorageId _storageId;
    private final long _fileSize;

    public FileInfo(final StorageId storageId, final String name, final String mimeType, final long fileSize) {
        this._name = name;
        this._mimeType = mimeType;
        this._fileSize = fileSize;
        this._storageId = storageId;
    }

    @Nonnull
    public StorageId getStorageId() {
        return _storageId;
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


}
