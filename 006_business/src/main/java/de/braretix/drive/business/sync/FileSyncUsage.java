/*
 * Immutable pairing of a document version with the time it was downloaded, both fixed at
 * construction.
 */
package de.braretix.drive.business.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class FileSyncUsage
{

  private final DocumentVersionId _versionId;

  private final DateTime _downloadDate;

  public FileSyncUsage(final DocumentVersionId versionId, final DateTime downloadDate)
  {
    _versionId = versionId;
    _downloadDate = downloadDate;
  }

  @Nonnull
  public DocumentVersionId getVersionId()
  {
    return _versionId;
  }

  @Nonnull
  public DateTime getDownloadDate()
  {
    return _downloadDate;
  }
}
