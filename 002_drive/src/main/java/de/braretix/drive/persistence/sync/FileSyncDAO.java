/*
 * Contract for recording, per person, which document version the sync app last fetched and when,
 * and for reading that record back, or null if none exists.
 */
package de.braretix.drive.persistence.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public interface FileSyncDAO {

  void markSyncappUsed(final PersonId personId,
                       final DocumentVersionId versionId,
                       final Instant downloadDate);

  @Nullable
  FileSyncUsageBO getLastFileSyncUsage(final PersonId personId);
}
