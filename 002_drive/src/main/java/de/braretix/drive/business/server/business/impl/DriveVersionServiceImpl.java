/*
 * Tracks the deployed runtime version and runs the update steps it requires. Processors register
 * by type at startup. checkDriveVersionUpdate then compares the stored latest version with the
 * current one; on a change it stores a new version together with every registered processor whose
 * behaviour asks to run. A single background thread walks that version's REQUIRED steps, marks
 * each finished one COMPLETE, and reschedules itself every 30 seconds while any remain.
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

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DriveVersionServiceImpl implements DriveVersionService {

    private static final Logger LOG = LoggerFactory.getLogger(DriveVersionServiceImpl.class);

    /**
     * Holds one processor per type, so registering a second bean with the same type replaces the
     * first. It is filled during startup and read later by the background thread.
     */
    private final ConcurrentMap<UpdateProcessorType, DriveVersionUpdateProcessor> _processorsByType = new ConcurrentHashMap<>();

    private final DriveVersionDAO _versionDAO;
    /**
     * Runtime version that is compared with the stored latest version and passed to each
     * behaviour's minimum-version check.
     */
    private final String _currentVersion;

    /**
     * Has a single thread, so a pass and its rescheduled retries never run at the same time.
     */
    private final ScheduledExecutorService _executorService;

    @Autowired
    public DriveVersionServiceImpl(final DriveVersionDAO driveVersionDAO) {
        // Production wiring: a fixed runtime version string and a one-thread scheduler whose
        // thread is named DriveVersionServiceImpl-0.
        this(
                driveVersionDAO,
                "27.1.0-6639",
                Executors
                        .newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                                .setNameFormat("DriveVersionServiceImpl-%d").build()));
    }

    @VisibleForTesting
    DriveVersionServiceImpl(final DriveVersionDAO driveVersionDAO, final String currentVersion,
            final ScheduledExecutorService executorService) {
        _currentVersion = currentVersion;
        _versionDAO = driveVersionDAO;
        _executorService = executorService;
    }

    @PreDestroy
    void onDestroy() {
        // Stops the executor and interrupts a pass that is still running if it has not finished
        // within the one-minute limit.
        MoreExecutors.shutdownAndAwaitTermination(_executorService, 1, TimeUnit.MINUTES);
    }

    @Override
    public void register(final DriveVersionUpdateProcessor updateProcessor) {
        // Must happen before checkDriveVersionUpdate, because only registered processors are
        // considered when the REQUIRED list is built.
        _processorsByType.put(updateProcessor.getProcessorType(), updateProcessor);
    }

    @Override
    public void checkDriveVersionUpdate() {
        // Runs on the caller's thread, so the database read and any insert finish before this
        // method returns. Only the processing itself is handed to the executor.
        final DriveVersionId versionToProcess = getVersionToProcess();
        _executorService.execute(new StartUpdateProcessesRunnable(versionToProcess));
    }

    @VisibleForTesting
    DriveVersionId getVersionToProcess() {
        final DriveVersionBO lastDriveVersionBO = _versionDAO.getLatestVersion();
        // A null result, meaning no version is stored yet, counts as a version change.
        if (lastDriveVersionBO != null && lastDriveVersionBO.isEqualTo(_currentVersion)) {
            LOG.info("No drive version change found. Current version is {}", _currentVersion);
            // Reusing the stored id lets a restart resume steps that an earlier run left REQUIRED.
            return lastDriveVersionBO.getId();
        } else {
            LOG.info("Drive version update found: {} -> {}",
                    lastDriveVersionBO != null ? lastDriveVersionBO.getVersion() : "unknown",
                    _currentVersion);
            final ImmutableList<DriveVersionUpdateProcessBO> requiredProcesses = determineRequiredProcessesForNewVersion(_currentVersion);
            // The new version is stored together with its REQUIRED steps, and the returned id is
            // what the background pass reads from.
            return _versionDAO.insertVersion(_currentVersion, requiredProcesses);
        }
    }

    private ImmutableList<DriveVersionUpdateProcessBO> determineRequiredProcessesForNewVersion(final String newVersionString) {

        return FluentIterable
                .from(_processorsByType.values())
                .filter(processor -> processor.getUpdateBehaviour().applyForNewVersion(
                        newVersionString,
                        new UpdateProcessInformationProviderImpl()))
                .transform(
                        processor -> new DriveVersionUpdateProcessBO(
                                processor.getProcessorType(),
                                DriveVersionUpdateProcessStatus.REQUIRED,
                                processor.getProcessorVersion())).toList();
    }

    /**
     * Snapshot of the latest completed execution for each processor type, taken when the provider
     * is constructed.
     */
    private final class UpdateProcessInformationProviderImpl implements
            UpdateBehaviour.UpdateProcessInformationProvider {

        private final ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO> _latestCompletedProcessesVersions;

        private UpdateProcessInformationProviderImpl() {
            this._latestCompletedProcessesVersions = _versionDAO.getLatestCompletedProcessesVersions();
        }

        @Override
        public Optional<DriveVersionUpdateProcessBO> getLastExecution(final UpdateProcessorType process) {
            // Absent when the type has never completed, which ApplyOnceUpdateBehaviour treats as
            // not yet run.
            return Optional.fromNullable(_latestCompletedProcessesVersions.get(process));
        }
    }

    private class StartUpdateProcessesRunnable implements Runnable {

        private static final int RETRY_INTERVAL_IN_SECONDS = 30;

        private final DriveVersionId _versionToProcess;

        public StartUpdateProcessesRunnable(final DriveVersionId versionId) {
            this._versionToProcess = versionId;
        }

        @Override
        public void run() {
            LOG.info("Start to check update processes.");

            // The list is read again from the DAO on every pass, so steps completed in an earlier
            // pass are not repeated.
            final ImmutableList<DriveVersionUpdateProcessBO> processes = loadRequiredProcessesForVersion();
            for (final DriveVersionUpdateProcessBO process : processes) {
                // A failing step is logged and skipped so that the remaining steps still run, and
                // it keeps its REQUIRED status.
                try {
                    handleProcess(process);
                } catch (final RuntimeException e) {
                    LOG.error("Got Exception during handle drive version update process " + process, e);
                }
            }

            // A second read decides whether to reschedule. Any step still REQUIRED makes the same
            // runnable run again after 30 seconds, whether its preconditions failed, it threw, or
            // it has no registered processor.
            if (!loadRequiredProcessesForVersion().isEmpty()) {
                _executorService.schedule(this, RETRY_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
            } else {
                LOG.info("All required update processes triggered.");
            }
        }

        private ImmutableList<DriveVersionUpdateProcessBO> loadRequiredProcessesForVersion() {
            return _versionDAO
                    .getProcessesForVersion(_versionToProcess, DriveVersionUpdateProcessStatus.REQUIRED);
        }

        private void handleProcess(final DriveVersionUpdateProcessBO process) {
            final UpdateProcessId processId = process.getProcessId();

            // Steps without a process id are skipped and their status stays unchanged.
            if (processId != null) {
                LOG.info("Check preconditions for drive version update process {}", process.toString());
                final DriveVersionUpdateProcessor updateProcessor = _processorsByType
                        .get(process.getProcessorType());

                if (updateProcessor != null) {
                    // When the preconditions are not met, nothing is logged or changed and the
                    // step waits for the next pass.
                    if (updateProcessor.preconditionsMet()) {
                        LOG.info("Start drive version update process {}", process);
                        updateProcessor.process();
                        // The status is written only after process() returns, so a processor that
                        // throws stays REQUIRED.
                        _versionDAO.updateProcessStatus(processId, DriveVersionUpdateProcessStatus.COMPLETE);
                        LOG.info("Drive version update process {} successfully triggered", process
                                .toString());
                    }
                } else {
                    LOG.error(
                            "No update processor registered for drive version update process {}. Update process cannot be processed.",
                            process);
                }
            }
        }
    }
}
