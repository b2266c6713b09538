/*
 * Immutable pair of who holds a lock on a file and when it was taken. File and
 * FileVersionUploadInfo embed it, and they model "no lock" as a null FileLock rather than as empty
 * fields.
 */
package de.braretix.drive.rest.models;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FileLock {
	private final Person _owner;
	private final Instant _lockDate;

	public FileLock(final Person owner, final Instant lockDate) {
		_owner = owner;
		_lockDate = lockDate;
	}

	@Nonnull
	public Person getOwner() {
		return _owner;
	}

	@Nonnull
	public Instant getLockDate() {
		return _lockDate;
	}
}
