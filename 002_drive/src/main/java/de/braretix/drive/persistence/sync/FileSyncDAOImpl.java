/*
 * Keeps one sync usage record per person through the mapper. It writes the record as
 * insert-if-absent followed by update and reads it back as an optional first row.
 */
package de.braretix.drive.persistence.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;

import java.time.Instant;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Repository;

@Repository
public class FileSyncDAOImpl implements FileSyncDAO {

  private final FileSyncMapper _fileSyncMapper;

  public FileSyncDAOImpl(final FileSyncMapper fileSyncMapper) {
    _fileSyncMapper = fileSyncMapper;
  }

  @Override
  public void markSyncappUsed(final PersonId personId,
                              final DocumentVersionId versionId,
                              final Instant downloadDate) {
    // insert a row if the person has none yet, then update it to the given values
    _fileSyncMapper.insertUsage(personId, versionId, downloadDate);
    // Runs even after a fresh insert, where it rewrites the same values, so no branch on the
    // insert outcome is needed.
    _fileSyncMapper.updateUsage(personId, versionId, downloadDate);
  }

  @Override
  public @Nullable FileSyncUsageBO getLastFileSyncUsage(final PersonId personId) {
    final List<FileSyncUsageBO> usages = _fileSyncMapper.getUsage(personId);
    // The query has no ORDER BY, so if there are several rows this returns whichever one the
    // database lists first.
    return usages.isEmpty() ? null : usages.get(0);
  }
}
