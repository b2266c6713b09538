/*
 * Looks up the current locks for a set of document ids and returns them as frontend lock models
 * keyed by id.
 */
package de.braretix.drive.rest.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.rest.models.FileLock;

import java.util.Set;

public interface FileLockFrontendService {

    ImmutableMap<DocumentId, FileLock> getFileLocks(final Set<DocumentId> fileIds);

}
