package de.braretix.drive.rest.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.rest.models.FileLock;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service that provides access to the current file locks
 * as well as different utility methods for the file locks
 * 
 */
@ParametersAreNonnullByDefault
public interface FileLockFrontendService {

    /**
     * Returns locks for certain files
     *
     * @param fileIds the ids of the files to check the lock for
     * @return the map containing fileIds as keys and locks as values
     *
     * @see FileLock
     */
    @Nonnull
    ImmutableMap<DocumentId, FileLock> getFileLocks(Set<DocumentId> fileIds);
}
