/*
 * Keeps the document version and date of a person's latest sync app download, through
 * FileSyncMapper.
 */
package de.braretix.drive.persistence.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;

import java.util.List;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class FileSyncDAOImpl
    implements FileSyncDAO
{
    private final FileSyncMapper _fileSyncMapper;

    public FileSyncDAOImpl( final FileSyncMapper fileSyncMapper )
    {
        _fileSyncMapper = fileSyncMapper;
    }

    @Override
    public void markSyncappUsed(
        PersonId personId, DocumentVersionId versionId, DateTime downloadDate )
    {
        // The insert runs first and adds a row only if the person has none. The update then writes
        // the values, so the call works whether or not a row existed.
        _fileSyncMapper.insertUsage( personId, versionId, downloadDate );
        _fileSyncMapper.updateUsage( personId, versionId, downloadDate );
    }

    @Override
    public @Nullable FileSyncUsageBO getLastFileSyncUsage(
        final PersonId personId )
    {
        final List<FileSyncUsageBO> usages = _fileSyncMapper
            .getUsage( personId );
        // No ORDER BY is used, so if several rows exist for the person, the first is whichever the
        // database returns first. With no rows the result is null.
        return usages
            .isEmpty() ? null : usages.get( 0 );
    }
}
