/*
 * Immutable record of a fresh scan entry for one stored item, built from the storage id alone.
 */
package de.braretix.drive.common.file.model;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class VirusScanCreateBo
{
	private final StorageId _storageId;
	
	private final VirusScanStatus _virusScanStatus;
	
	private final String _virusSignatureCode;
	
	private final Instant _scanDate;
	
	private final Instant _createDate;
	
	public VirusScanCreateBo(StorageId storageId)
	{
		this._storageId = storageId;
		// Every new entry starts as NOT_SCANNED with no signature code and no scan date, so both
		// nullable getters return null on each instance.
		this._virusScanStatus = VirusScanStatus.NOT_SCANNED;
		this._virusSignatureCode = null;
		this._scanDate = null;
		// The creation time is read from the system clock when this object is constructed.
		this._createDate = Instant.now();
	}

	@Nonnull
	public StorageId getStorageId()
	{
		return _storageId;
	}

	@Nonnull
	public VirusScanStatus getVirusScanStatus()
	{
		return _virusScanStatus;
	}
	
	@CheckForNull
	public String getVirusSignatureCode()
	{
		return _virusSignatureCode;
	}
	
	@CheckForNull
	public Instant getScanDate()
	{
		return _scanDate;
	}
	
	@Nonnull
	public Instant getCreateDate()
	{
		return _createDate;
	}
}
