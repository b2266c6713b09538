/*
 * Contract for locking documents on behalf of a person, releasing those locks, and reading the
 * locks of several documents in one batch.
 */
package de.braretix.drive.business.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Business service for handling logic around locking documents.
 */
@ParametersAreNonnullByDefault
public interface FileLockService {

	public void lockFile(DocumentId documentId, PersonId modifier);

	/**
	 * Unlike lockFile, this takes only the document and no person.
	 */
	public void release(DocumentId documentId);

	@Nonnull
	ImmutableMap<DocumentId, FileLockBO> getLocks(Set<DocumentId> documentIds);
}
