/*
 * Immutable request to change one stored item's scan status, holding the new status, who changed
 * it and when.
 */
package de.braretix.drive.common.file.model;

import de.braretix.drive.common.person.model.PersonId;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class VirusScanUpdateStatusBo
{
	private final StorageId _storageId;
	
	private final VirusScanStatus _newStatus;
	
	private final PersonId _statusUpdatedBy;
	
	private final Instant _statusUpdatedAt;
	
	public VirusScanUpdateStatusBo(StorageId storageId, VirusScanStatus newStatus, PersonId statusUpdatedBy)
	{
		this._storageId = storageId;
		this._newStatus = newStatus;
		this._statusUpdatedBy = statusUpdatedBy;
		// The class-level annotation makes all three arguments non-null by default, and the
		// timestamp is taken from the system clock at construction, so it marks when this request
		// was built.
		this._statusUpdatedAt = Instant.now();
	}

	@Nonnull
	public StorageId getStorageId()
	{
		return _storageId;
	}

	@Nonnull
	public VirusScanStatus getNewStatus()
	{
		return _newStatus;
	}
	
	@Nonnull
	public PersonId getStatusUpdatedBy()
	{
		return _statusUpdatedBy;
	}
	
	@Nonnull
	public Instant getStatusUpdatedAt()
	{
		return _statusUpdatedAt;
	}
	
}
