/*
 * Persistence contract for document locks: lockFile stores an owner and expiry time for a
 * document, release removes the lock by document id, and getLocks reads the locks for a set of ids
 * back as an immutable map keyed by document id.
 */
package de.braretix.drive.persistence.file;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.file.model.FileLockBO;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public interface FileLockDAO {

	public void lockFile(DocumentId documentId, PersonId owner, DateTime expires);

	public void release(DocumentId id);

	@Nonnull
	public ImmutableMap<DocumentId, FileLockBO> getLocks(Set<DocumentId> ids);

}
