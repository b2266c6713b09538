/*
 * Carries the values needed to create a file: storage id, name, MIME type, size and two optional
 * extras. The public constructor leaves the forced document id and the video teaser id empty.
 * fromTempFileBO copies a temporary upload and fills both extras from it, so a file created from
 * an upload can keep that upload's id.
 */
package de.braretix.drive.common.file.model;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.VideoTeaserId;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Contains all information necessary when creating a new file.
 */
@ParametersAreNonnullByDefault
public class FileInfo {
    /**
     * Guava Function mapping a FileInfo to its storage id; the mapping itself lives in applySafe.
     */
    public static final Function<FileInfo, StorageId> TO_STORAGE_ID = new NullPermeableFunction<FileInfo, StorageId>() {
            @Override
            protected StorageId applySafe(FileInfo input) {
                return input.getStorageId();
            }
        };

    private final String _name;

    private final String _mimeType;

    private final StorageId _storageId;

    private final long _fileSize;

    private final Optional<DocumentId> _forceId;

    private final Optional<VideoTeaserId> _videoTeaserId;

    public FileInfo(StorageId storageId, String name, String mimeType, long fileSize) {
        _name = name;
        _mimeType = mimeType;
        _fileSize = fileSize;
        _storageId = storageId;
        _forceId = Optional.empty();
        _videoTeaserId = Optional.empty();
    }

    /**
     * Private, so creation from a temp file goes through fromTempFileBO; the temp file's raw id is
     * rewrapped below as a DocumentId.
     */
    private FileInfo(TempFileBO tempFileBO) {
        _name = tempFileBO.getName();
        _mimeType = tempFileBO.getMimeType();
        _fileSize = tempFileBO.getFileSize();
        _storageId = tempFileBO.getStorageId();
        // preserve the id of the temp file during the file creation
        _forceId = Optional.of(new DocumentId(tempFileBO.getId().getId()));
        // The temp file's teaser getter may return null, and ofNullable turns that into an empty
        // Optional where Optional.of would throw.
        _videoTeaserId = Optional.ofNullable(tempFileBO.getVideoTeaserId());
    }

    @Nonnull
    public static FileInfo fromTempFileBO(TempFileBO tempFileBO) {
        return new FileInfo(tempFileBO);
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

    @Nonnull
    public Optional<DocumentId> getForceId() {
        return _forceId;
    }

    @Nonnull
    public Optional<VideoTeaserId> getVideoTeaserId() {
        return _videoTeaserId;
    }

}
