/*
 * Describes a file's preview state: the file's storage id, the preview status and, while a preview
 * is queued, the preview id. fromPresent pairs PRESENT with no preview id and fromQueued pairs
 * QUEUED with one; the public constructor accepts any pairing. TO_PREVIEW_STATUS exposes the
 * status as a Guava Function.
 */
package de.braretix.drive.common.file.model;

import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Information about the preview of a file.
 */
@ParametersAreNonnullByDefault
public class FilePreviewInfoBO {
    public static final Function<FilePreviewInfoBO, FilePreviewStatus> TO_PREVIEW_STATUS =
            new NullPermeableFunction<FilePreviewInfoBO, FilePreviewStatus>() {
                @Override
                protected FilePreviewStatus applySafe(FilePreviewInfoBO input) {
                    return input.getPreviewStatus();
                }
            };

    private final StorageId _storageId;

    private final PreviewId _previewId;

    private final FilePreviewStatus _previewStatus;

    public FilePreviewInfoBO(StorageId storageId,
            @Nullable PreviewId previewId,
            FilePreviewStatus previewStatus) {
        super();
        _storageId = storageId;
        _previewId = previewId;
        _previewStatus = previewStatus;
    }

    @Nonnull
    public static FilePreviewInfoBO fromPresent(StorageId storageId) {
        // No preview id is stored for a present preview, which is why getPreviewId is marked
        // CheckForNull.
        return new FilePreviewInfoBO(storageId, null, FilePreviewStatus.PRESENT);
    }

    @Nonnull
    public static FilePreviewInfoBO fromQueued(StorageId storageId, PreviewId previewId) {
        return new FilePreviewInfoBO(storageId, previewId, FilePreviewStatus.QUEUED);
    }

    /**
     * Only null if the preview status is {@link FilePreviewStatus#PRESENT}
     */
    @CheckForNull
    public PreviewId getPreviewId() {
        return _previewId;
    }

    @Nonnull
    public FilePreviewStatus getPreviewStatus() {
        return _previewStatus;
    }

    @Nonnull
    public StorageId getStorageId() {
        return _storageId;
    }

    /**
     * Returns the same storage id as getStorageId; the storage id doubles as this object's
     * identifier.
     */
    @Nonnull
    public StorageId getId() {
        return _storageId;
    }
}
