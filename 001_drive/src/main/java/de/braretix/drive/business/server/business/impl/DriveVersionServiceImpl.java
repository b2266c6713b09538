/*
 * Detects a change of application version, records which update processes it needs, and runs them
 * in the background until each is marked complete. Processors are registered into a map keyed by
 * type. checkDriveVersionUpdate stores or reuses a version record with its REQUIRED processes,
 * then hands that id to one background thread. The runnable runs each required process whose
 * preconditions hold, marks it COMPLETE, and reschedules itself every 30 seconds while any remain
 * required. Processors must be registered before the check, or none are selected for a new
 * version.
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
public class DriveVersionServiceImpl
implements DriveVersionService {
   private static final Logger LOG = LoggerFactory.getLogger(DriveVersionServiceImpl.class);
   /**
    * A later registration with the same processor type replaces the earlier one.
    */
   private final ConcurrentMap<UpdateProcessorType, DriveVersionUpdateProcessor> _processorsByType = new ConcurrentHashMap<UpdateProcessorType, DriveVersionUpdateProcessor>();
   private final DriveVersionDAO _versionDAO;
   private final String _currentVersion;
   private final ScheduledExecutorService _executorService;

   @Autowired
   public DriveVersionServiceImpl(DriveVersionDAO driveVersionDAO) {
      // Pins the running version string and creates a one-thread scheduler, so update processes
      // never run concurrently with each other.
      this(driveVersionDAO, "24.10.13-4232", Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("DriveVersionServiceImpl-%d").build()));
   }

   @VisibleForTesting
   DriveVersionServiceImpl(DriveVersionDAO driveVersionDAO, String currentVersion, ScheduledExecutorService executorService) {
      this._currentVersion = currentVersion;
      this._versionDAO = driveVersionDAO;
      this._executorService = executorService;
   }

   @PreDestroy
   void onDestroy() {
      // Waits up to one minute for a running update pass before the bean is destroyed.
      MoreExecutors.shutdownAndAwaitTermination(this._executorService, 1L, TimeUnit.MINUTES);
   }

   @Override
   public void register(DriveVersionUpdateProcessor updateProcessor) {
      this._processorsByType.put(updateProcessor.getProcessorType(), updateProcessor);
   }

   @Override
   public void checkDriveVersionUpdate() {
      DriveVersionId versionToProcess = this.getVersionToProcess();
      this._executorService.execute(new StartUpdateProcessesRunnable(versionToProcess));
   }

   @Nonnull
   @VisibleForTesting
   DriveVersionId getVersionToProcess() {
      DriveVersionBO lastDriveVersionBO = this._versionDAO.getLatestVersion();
      // When the stored latest version already equals the current one, its id is reused. Processes
      // still REQUIRED from an earlier start are then retried rather than determined again.
      if (lastDriveVersionBO != null && lastDriveVersionBO.isEqualTo(this._currentVersion)) {
         LOG.info("No drive version change found. Current version is {}", (Object)this._currentVersion);
         return lastDriveVersionBO.getId();
      }
      LOG.info("Drive version update found: {} -> {}", (Object)(lastDriveVersionBO != null ? lastDriveVersionBO.getVersion() : "unknown"), (Object)this._currentVersion);
      // Otherwise, for example with no stored version at all, a new record is inserted together
      // with the processes that apply now.
      return this._versionDAO.insertVersion(this._currentVersion, this.determineRequiredProcessesForNewVersion(this._currentVersion));
   }

   @Nonnull
   private ImmutableList<DriveVersionUpdateProcessBO> determineRequiredProcessesForNewVersion(final String newVersionString) {
      // Each registered processor gets a fresh information provider, which loads the latest
      // completed executions from the DAO. A processor is kept only if its behaviour applies, and
      // becomes a REQUIRED entry carrying its current processor version.
      return FluentIterable.from(this._processorsByType.values()).filter(updateProcessor -> updateProcessor.getUpdateBehaviour().applyForNewVersion(newVersionString, this.new UpdateProcessInformationProviderImpl())).transform(updateProcessor -> new DriveVersionUpdateProcessBO(updateProcessor.getProcessorType(), DriveVersionUpdateProcessStatus.REQUIRED, updateProcessor.getProcessorVersion())).toList();
   }

   @ParametersAreNonnullByDefault
   private class StartUpdateProcessesRunnable
   implements Runnable {
      private static final int RETRY_INTERVAL_IN_SECONDS = 30;
      private final DriveVersionId _versionToProcess;

      public StartUpdateProcessesRunnable(DriveVersionId versionId) {
         this._versionToProcess = versionId;
      }

      @Override
      public void run() {
         LOG.info("Start to check update processes.");
         for (DriveVersionUpdateProcessBO process : this.loadRequiredProcessesForVersion()) {
            try {
               // Exceptions are caught per process, so one failure neither stops the pass nor
               // marks that process complete; it is retried on the next round.
               this.handleProcess(process);
            }
            catch (RuntimeException e) {
               LOG.error("Got Exception during handle drive version update process " + process, (Throwable)e);
            }
         }
         // retry later while some required processes are still not completed
         if (!this.loadRequiredProcessesForVersion().isEmpty()) {
            // The list is reloaded, so only entries still REQUIRED after this pass count. One
            // whose processor is missing or whose preconditions stay false keeps this runnable
            // rescheduling every 30 seconds.
            DriveVersionServiceImpl.this._executorService.schedule(this, 30L, TimeUnit.SECONDS);
         } else {
            LOG.info("All required update processes triggered.");
         }
      }

      @Nonnull
      private ImmutableList<DriveVersionUpdateProcessBO> loadRequiredProcessesForVersion() {
         return DriveVersionServiceImpl.this._versionDAO.getProcessesForVersion(this._versionToProcess, DriveVersionUpdateProcessStatus.REQUIRED);
      }

      private void handleProcess(DriveVersionUpdateProcessBO process) {
         UpdateProcessId processId = process.getProcessId();
         // Without an id the status cannot be updated, so the entry is skipped and stays REQUIRED.
         if (processId == null) {
            return;
         }
         LOG.info("Check preconditions for drive version update process {}", (Object)process.toString());
         DriveVersionUpdateProcessor updateProcessor = (DriveVersionUpdateProcessor)DriveVersionServiceImpl.this._processorsByType.get(process.getProcessorType());
         // No processor of this type is registered, so the entry is logged and left REQUIRED.
         if (updateProcessor == null) {
            LOG.error("No update processor registered for drive version update process {}. Update process cannot be processed.", (Object)process);
            return;
         }
         if (!updateProcessor.preconditionsMet()) {
            return;
         }
         LOG.info("Start drive version update process {}", (Object)process);
         // The status becomes COMPLETE only after process returns normally; an exception skips the
         // update and leaves the entry REQUIRED.
         updateProcessor.process();
         DriveVersionServiceImpl.this._versionDAO.updateProcessStatus(processId, DriveVersionUpdateProcessStatus.COMPLETE);
         LOG.info("Drive version update process {} successfully triggered", (Object)process.toString());
      }
   }

   @ParametersAreNonnullByDefault
   private final class UpdateProcessInformationProviderImpl
   implements UpdateBehaviour.UpdateProcessInformationProvider {
      /**
       * Snapshot taken once at construction, so the provider answers from the completed executions
       * stored at that moment.
       */
      private final ImmutableMap<UpdateProcessorType, DriveVersionUpdateProcessBO> _latestCompletedProcessesVersions;

      private UpdateProcessInformationProviderImpl() {
         this._latestCompletedProcessesVersions = DriveVersionServiceImpl.this._versionDAO.getLatestCompletedProcessesVersions();
      }

      @Override
      public Optional<DriveVersionUpdateProcessBO> getLastExecution(UpdateProcessorType process) {
         // Absent when the type has no completed execution, which makes a run-once behaviour treat
         // the process as not yet run.
         return Optional.fromNullable(this._latestCompletedProcessesVersions.get(process));
      }
   }
}
