/*
 * Immutable holder for the virus-scan result of one stored item: its storage id, status, optional
 * signature code and optional scan time, all set once in the constructor and read back through
 * getters. Parameters default to non-null, so only the signature code and scan date may be passed
 * as null.
 */
package de.braretix.drive.common.file.model;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class VirusScanBo
{
	private final StorageId _storageId;
	
	private final VirusScanStatus _virusScanStatus;
	
	private final String _virusSignatureCode;
	
	private final Instant _scanDate;
	
	public VirusScanBo(StorageId storageId, VirusScanStatus virusScanStatus, @Nullable String virusSignatureCode, @Nullable Instant scanDate)
	{
		this._storageId = storageId;
		this._virusScanStatus = virusScanStatus;
		this._virusSignatureCode = virusSignatureCode;
		this._scanDate = scanDate;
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
}
