/*
 * Decides whether an update process must run for a new server version. It runs when no completed
 * execution of its processor type is recorded, or when the recorded one has a lower processor
 * version, and only if the configured minimum compares less than or equal to the new version. The
 * completed-execution lookup comes from the provider passed in on each call.
 */
package de.braretix.drive.business.server.business;

import com.google.common.base.Optional;

import de.braretix.drive.common.versionupdate.model.ComparableVersion;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public final class ApplyOnceUpdateBehaviour implements UpdateBehaviour
{
	private static final Logger LOG = LoggerFactory.getLogger(ApplyOnceUpdateBehaviour.class);
	
	private final String _minVersionToApplyFor;
	
	private final DriveVersionUpdateProcessInfo _process;
	
	
	
	ApplyOnceUpdateBehaviour(DriveVersionUpdateProcessInfo process, String minVersionToApplyFor)
	{
		_process = process;
		_minVersionToApplyFor = minVersionToApplyFor;
	}
	
	
	
	@Override
	public boolean applyForNewVersion(String version, UpdateProcessInformationProvider processExecutionProvider)
	{
		Optional<DriveVersionUpdateProcessBO> lastExecution = processExecutionProvider.getLastExecution(_process
						.getProcessorType());
		// True when nothing was recorded or the record is older; for example a record at processor
		// version 0 against a processor now at 1 gives true.
		boolean wasApplied = !lastExecution.isPresent() || lastExecution.get().getProcessorVersion() < _process
						.getProcessorVersion();
		boolean applyForNewVersion = wasApplied
						&& new ComparableVersion(_minVersionToApplyFor).compareTo(new ComparableVersion(version)) <= 0;
		if (applyForNewVersion)
		{
			LOG.info("Update process {} was not executed yet and will be applied for version {}.", _process
							.asVersionString(), version);
		}
		return applyForNewVersion;
	}
}
