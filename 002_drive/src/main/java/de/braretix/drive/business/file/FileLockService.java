package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

/**
 * Interface for locking a file so only the person who locked the file can update it.
 */
public interface FileLockService {
    /**
     * Lock a file for a person.
     *
     * @param fileId  id of the file that should be locked
     * @param lockBy the person who locks the file
     */
    void lockFile(DocumentId fileId, PersonId lockBy);

    /**
     * Release a file lock.
     *
     * @param fileId  id of the file that should be released
     */
    void release(DocumentId fileId);

    /**
     * Gets the locks for a set of file ids.
     *
     * @param fileIds - ids of files to return locks for
     * @return {@code ImmutableMap<DocumentId, FileLockBO>} - file locks
     */
    ImmutableMap<DocumentId, FileLockBO> getLocks(Set<DocumentId> fileIds);
}
