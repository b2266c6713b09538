/*
 * Records the running server version and drives the update processes it requires. A check compares
 * the latest stored version with the current one; if they differ, it stores a new version entry
 * with a REQUIRED entry for each registered processor whose behaviour asks for it. A background
 * thread then runs each REQUIRED process that has a registered processor and met preconditions,
 * and marks it COMPLETE. It repeats every 30 seconds while any REQUIRED entry is left. Processors
 * must be in the shared map before the check, or they are not considered for the new version.
 */
package de.braretix.drive.business.server.business.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.braretix.drive.business.server.business.DriveVersionService;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.DriveVersionBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionId;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessStatus;
import de.braretix.drive.common.versionupdate.model.UpdateProcessId;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.drive.persistence.versionupdate.DriveVersionDAO;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DriveVersionServiceImpl implements DriveVersionService
{
	private static final Logger LOG = LoggerFactory.getLogger(DriveVersionServiceImpl.class);
	
	/**
	 * Registry of drive version update processors, keyed by processor type.
	 */
	private final ConcurrentMap<UpdateProcessorType, DriveVersionUpdateProcessor> _processorsByType;
	
	private final DriveVersionDAO _versionDAO;
	
	private final String _currentVersion;
	
	/**
	 * With the default constructor it has one thread, so update processes and their retries run
	 * one at a time, never in parallel.
	 */
	private final ScheduledExecutorService _executorService;
	
	
	
	@Autowired
	public DriveVersionServiceImpl(DriveVersionDAO driveVersionDAO)
	{
		this(driveVersionDAO, "11.8.16-513",
						Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
										.setNameFormat("JucoServerVersionServiceImpl-%d").build()));
	}
	
	
	
	@VisibleForTesting
	DriveVersionServiceImpl(DriveVersionDAO versionDAO, String currentVersion, ScheduledExecutorService executor)
	{
		_processorsByType = new ConcurrentHashMap<>();
		_currentVersion = currentVersion;
		_versionDAO = versionDAO;
		_executorService = executor;
	}
	
	
	
	@PreDestroy
	void onDestroy()
	{
		// Stops the update thread on context shutdown, waiting at most one minute for running work
		// to end.
		MoreExecutors.shutdownAndAwaitTermination(_executorService, 1, TimeUnit.MINUTES);
	}
	
	
	
	@Override
	public void register(DriveVersionUpdateProcessor versionUpdateProcessor)
	{
		// A second processor with the same type replaces the first, so only the last one
		// registered runs for that type.
		_processorsByType.put(versionUpdateProcessor.getProcessorType(), versionUpdateProcessor);
	}
	
	
	
	@Override
	public void checkDriveVersionUpdate()
	{
		// The version entry is found or created on the caller's thread; only running the processes
		// is handed to the background executor.
		DriveVersionId versionToProcess = getVersionToProcess();
		_executorService.execute(new StartUpdateProcessesRunnable(versionToProcess));
	}
	
	
	
	/**
	 * Getting or creating a drive version entry with new or already created required drive version update processes.
	 */
	@Nonnull
	@VisibleForTesting
	DriveVersionId getVersionToProcess()
	{
		DriveVersionBO lastDriveVersionBO = _versionDAO.getLatestVersion();
		// Equal versions mean no change, so the stored entry is reused and no new REQUIRED entries
		// are added; a null latest version counts as a change and is logged as unknown.
		if (lastDriveVersionBO != null && lastDriveVersionBO.isEqualTo(_currentVersion))
		{
			LOG.info("No drive version change found. Current version is {}", _currentVersion);
			return lastDriveVersionBO.getId();
		}
		LOG.info("Drive version update found: {} -> {}",
						lastDriveVersionBO != null ? lastDriveVersionBO.getVersion() : "unknown", _currentVersion);
		// Stores the new version together with the processes the registered processors ask for,
		// and returns the new entry's id.
		return _versionDAO.insertVersion(_currentVersion, determineRequiredProcessesForNewVersion(_currentVersion));
	}
	
	
	
	@Nonnull
	private ImmutableList<DriveVersionUpdateProcessBO> determineRequiredProcessesForNewVersion(String newVersionString)
	{
		// Each processor gets a fresh information provider, which loads the latest completed
		// processes from the DAO again, so n registered processors cause n such queries.
		return FluentIterable
						.from(_processorsByType.values())
						.filter((processor -> processor.getUpdateBehaviour().applyForNewVersion(newVersionString,
										new UpdateProcessInformationProviderImpl())))
						.transform((processor) -> new DriveVersionUpdateProcessBO(processor.getProcessorType(),
										DriveVersionUpdateProcessStatus.REQUIRED, processor.getProcessorVersion()))
						.toList();
	}
	
	
	
	@ParametersAreNonnullByDefault
	private final class UpdateProcessInformationProviderImpl implements
					UpdateBehaviour.UpdateProcessInformationProvider
	{
		
		/**
		 * Snapshot of the latest completed execution per processor type, taken once when the
		 * provider is created.
		 */
		private final ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO> _latestCompletedProcessesVersions;
		
		
		
		private UpdateProcessInformationProviderImpl()
		{
			_latestCompletedProcessesVersions = _versionDAO.getLatestCompletedProcessesVersions();
		}
		
		
		
		@Override
		public Optional<DriveVersionUpdateProcessBO> getLastExecution(UpdateProcessorType process)
		{
			return Optional.fromNullable(_latestCompletedProcessesVersions.get(process));
		}
	}
	
	
	
	@ParametersAreNonnullByDefault
	private class StartUpdateProcessesRunnable implements Runnable
	{
		private static final int RETRY_INTERVAL_IN_SECONDS = 30;
		
		private final DriveVersionId _versionToProcess;
		
		
		
		public StartUpdateProcessesRunnable(DriveVersionId versionToProcess)
		{
			_versionToProcess = versionToProcess;
		}
		
		
		
		@Override
		public void run()
		{
			LOG.info("Start to check update processes.");
			// Each process is handled on its own; a RuntimeException is logged and the loop goes
			// on, leaving that process REQUIRED for the next round.
			for (DriveVersionUpdateProcessBO process : loadRequiredProcessesForVersion())
			{
				try
				{
					handleProcess(process);
				}
				catch (RuntimeException exception)
				{
					LOG.error("Got Exception during handle drive version update process " + process, exception);
				}
			}
			// The list is read again after the loop. Anything that failed, whose preconditions
			// were not met, that has no registered processor or that has no process id stays
			// REQUIRED, and the whole run repeats in 30 seconds with no limit on rounds.
			if (loadRequiredProcessesForVersion().isEmpty() == false)
			{
				_executorService.schedule(this, RETRY_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
			}
			else
			{
				LOG.info("All required update processes triggered.");
			}
		}
		
		
		
		@Nonnull
		private ImmutableList<DriveVersionUpdateProcessBO> loadRequiredProcessesForVersion()
		{
			return _versionDAO.getProcessesForVersion(_versionToProcess, DriveVersionUpdateProcessStatus.REQUIRED);
		}
		
		
		
		private void handleProcess(DriveVersionUpdateProcessBO process)
		{
			UpdateProcessId processId = process.getProcessId();
			if (processId != null)
			{
				LOG.info("Check preconditions for drive version update process {}", process.toString());
				DriveVersionUpdateProcessor updateProcessor = _processorsByType.get(process.getProcessorType());
				if (updateProcessor != null)
				{
					// When preconditions are not met the entry stays REQUIRED and is tried again
					// on the next round.
					if (updateProcessor.preconditionsMet())
					{
						LOG.info("Start drive version update process {}", process);
						updateProcessor.process();
						// The status becomes COMPLETE only after process returns normally; if
						// process throws, this line is not reached.
						_versionDAO.updateProcessStatus(processId, DriveVersionUpdateProcessStatus.COMPLETE);
						LOG.info("Drive version update process {} successfully triggered", process.toString());
					}
				}
				else
				{
					LOG.error(
									"No update processor registered for drive version update process {}. Update process cannot be processed.",
									process);
				}
			}
		}
	}
}
