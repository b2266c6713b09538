/*
 * Records and reads back when a person's sync app used a document version.
 */
package de.braretix.drive.persistence.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public interface FileSyncDAO {

    /**
     * Marks the version of the document as used by sync app.
     */
    void markSyncappUsed(PersonId personId, DocumentVersionId versionId, DateTime usedAt);

    /**
     * CheckForNull means the lookup may return null, so callers must check the result before use.
     */
    @CheckForNull
    FileSyncUsageBO getLastFileSyncUsage(PersonId personId);
}
