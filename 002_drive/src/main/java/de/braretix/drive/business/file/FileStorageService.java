package de.braretix.drive.business.file;

import com.google.common.collect.Multimap;

import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.common.file.model.FileInfo;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;

import java.util.Set;

/**
 * The deletion methods return only the ids actually removed. Ids that are still referenced, or
 * whose delete failed, are left out.
 */
public interface FileStorageService {
    boolean isFileStorageAvailable();

    FileInfo storeFile(final ByteSourceWithFilename source);

    FileInfo copyFile(FileVersionBO fileVersion);

    /**
     * FORCE_DELETE_REFERENCED_FILES deletes storage ids even if file versions still point at them,
     * which leaves those versions without content.
     */
    enum DeletionMode {
        /**
         * Before deletion ensures that the referenced files are no longer referenced by file versions.
         */
        SAFE, FORCE_DELETE_REFERENCED_FILES
    }

    /**
     * Defaults to SAFE, so files that are still referenced are kept.
     */
    default Set<StorageId> deleteFilesWithTransactionLog(
            final Multimap<StorageId, FileVersionBO> storageIds) {
        return deleteFilesWithTransactionLog(storageIds, DeletionMode.SAFE);
    }

    /**
     * Deletes multiple storage IDs and logs the file versions.
     *
     * @param files        Multimap storage id key and list of file versions value.
     * @param deletionMode Controls the deletion process, should files still be referenced, a file would only be deleted if
     *                     {@link DeletionMode#FORCE_DELETE_REFERENCED_FILES}
     * @return list of storage IDs that were deleted.
     */
    Set<StorageId> deleteFilesWithTransactionLog(Multimap<StorageId, FileVersionBO> files,
                                                 DeletionMode deletionMode);

    /**
     * Deletes multiple storage IDs. Will not log the deletion.
     *
     * @param storageIds list to delete
     * @return list of storage IDs that were deleted.
     */
    Set<StorageId> deleteFilesSilently(final Set<StorageId> storageIds);
}
