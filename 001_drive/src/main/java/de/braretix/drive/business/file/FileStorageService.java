package de.braretix.drive.business.file;

import com.google.common.collect.Multimap;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service for storing and deleting files in the file storage.
 *
 */
@ParametersAreNonnullByDefault
public interface FileStorageService
{
    /**
     * Specifies the mode for deleting files from storage.
     */
    enum DeletionMode
    {
        /**
         * Files are deleted in safe mode which means that only files are deleted that are not linked by any file version.
         */
        SAFE,

        /**
         * Files are deleted even if they are still linked by db entries.
         */
        FORCE_DELETE_REFERENCED_FILES
    }

    /**
     * Checks if the file storage is currently available.
     */
    boolean isFileStorageAvailable();

    /**
     * Persist a file with the provided byte source. The mime type is determined from the filename and the content.
     *
     * @param source source with all data needed to handle the file.
     * @return the storage id created for a new file version (see {@link FileInfo})
     */
    @Nonnull
    FileInfo storeFile(ByteSourceWithFilename source);

    /**
     * Deletes the corresponding data from the storage and logs each deleted file. Errors during deletion are logged. <br>
     * In {@link DeletionMode#SAFE} only files whose storage ids are not referenced by a file version are deleted.
     *
     * @return a set with all storage ids from {@code files} that have been deleted.
     */
    @Nonnull
    Set<StorageId> deleteFilesWithTransactionLog(Multimap<StorageId, FileVersionBO> files, DeletionMode deletionMode);

    /**
     * Deletes files from storage in {@link DeletionMode#SAFE} and logs each deleted file.
     *
     * @return a set with all storage ids from {@code storageIds} that have been deleted.
     */
    @Nonnull
    default Set<StorageId> deleteFilesWithTransactionLog(final Multimap<StorageId, FileVersionBO> storageIds)
    {
        // Without an explicit mode this overload uses SAFE, never forced deletion. A storage id
        // still referenced by a file version is kept and left out of the returned set.
        return deleteFilesWithTransactionLog(storageIds, DeletionMode.SAFE);
    }

    /**
     * Deletes files from storage in {@link DeletionMode#SAFE} without logging the deleted files.
     *
     * @return a set with all storage ids from {@code storageIds} that have been deleted.
     */
    @Nonnull
    Set<StorageId> deleteFilesSilently(final Set<StorageId> storageIds);

}
