/*
 * File locks keyed by document id: recording a lock with its owner and time, releasing it, and
 * reading the locks of many files in one call, returned as an immutable map.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface FileLockDAO {

    void lockFile(DocumentId fileId, PersonId owner, Instant lockDate);

    void release(DocumentId fileId);

    @Nonnull
    ImmutableMap<DocumentId, FileLockBO> getLocks(Set<DocumentId> fileIds);
}
