/*
 * Enumerates the scan states, each carrying two fixed flags: whether the item counts as clean and
 * whether it needs attention.
 */
package de.braretix.drive.common.file.model;

import java.util.Arrays;
import java.util.List;

public enum VirusScanStatus
{
	NOT_SCANNED(false, false), 
	QUEUED(false, false), 
	PROCESSING(false, false), 
	MISSING(true,  false), 
	ERROR(false, true), 
	CLEAN(true, false),
	MARKED_CLEAN(true, true),
	INFECTED(false, true);

	private final boolean _clean;
	
	private final boolean _requiresAttention;

	private VirusScanStatus(boolean clean, boolean requiresAttention)
	{
		this._clean = clean;
		this._requiresAttention = requiresAttention;
	}
	
	public boolean requiresAttention()
	{
		return this._requiresAttention;
	}

	public boolean isClean()
	{
		return this._clean;
	}
	
	/**
	 * Collects, in declaration order, the states whose attention flag is set (ERROR, MARKED_CLEAN,
	 * INFECTED); Stream.toList returns an unmodifiable list.
	 */
	public static List<VirusScanStatus> getStatusesWithIssue()
	{
		return Arrays.stream(VirusScanStatus.values())
				.filter(VirusScanStatus::requiresAttention)
				.toList();
	}
	
}
