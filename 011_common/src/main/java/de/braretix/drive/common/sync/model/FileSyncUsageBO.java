/*
 * Records which document version was downloaded and when, holding the time as a Joda DateTime
 * built from a java.time Instant.
 */
package de.braretix.drive.common.sync.model;

import de.braretix.drive.common.document.model.DocumentVersionId;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public class FileSyncUsageBO {

	private final DocumentVersionId _versionId;

	private final DateTime _downloadDate;

	public FileSyncUsageBO(final DocumentVersionId versionId, final Instant downloadDate) {
		_versionId = versionId;
		// Only whole epoch milliseconds carry over, so any finer part of the Instant is dropped;
		// the Joda constructor uses the default time zone.
		_downloadDate = new DateTime(downloadDate.toEpochMilli());
	}

	@Nonnull
	public DocumentVersionId getVersionId() {
		return _versionId;
	}

	@Nonnull
	public DateTime getDownloadDate() {
		return _downloadDate;
	}

}
