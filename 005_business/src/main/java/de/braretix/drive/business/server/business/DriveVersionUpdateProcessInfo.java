package de.braretix.drive.business.server.business;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import javax.annotation.Nonnull;

public interface DriveVersionUpdateProcessInfo
{
	
	/**
	 * The processor type is the registry key and the key under which executions are stored.
	 * Changing it makes the process look never executed.
	 */
	@Nonnull
	public UpdateProcessorType getProcessorType();
	
	
	
	/**
	 * The processor version is a value used by the drive version service to know whether an update process was already
	 * executed in this particular version or not. E.g. if the first version of a drive version update process was
	 * successfully executed in version 11.11.11 and the second version is to be deployed in version 12.12.12 from now
	 * on, one would not want to re-execute this process when updating the drive server from 11.11.10 to 11.11.11. This
	 * version can be increased with every new version of a drive version update process so the server can detect when a
	 * new execution is necessary. Of course you could give up on a new process version but this of course means the
	 * SAME process must be registered in the version where you want the new process logic to be executed.
	 */
	public default int getProcessorVersion()
	{
		return 0;
	}
	
	
	
	@Nonnull
	public default String asVersionString()
	{
		// toStringHelper(Object) uses the argument's simple class name, so this yields something
		// like "UpdateProcessorType{v=1}".
		return MoreObjects.toStringHelper(getProcessorType()).add("v", getProcessorVersion()).toString();
	}
}
