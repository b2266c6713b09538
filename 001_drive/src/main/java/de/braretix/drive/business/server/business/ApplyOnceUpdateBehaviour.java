/*
 * Decides whether an update process is due for a new application version. It is due when no
 * completed execution of its processor type is known, or the known one ran with an older processor
 * version. The current version must also be at least the configured minimum.
 */
package de.braretix.drive.business.server.business;

import com.google.common.base.Optional;

import de.braretix.drive.common.versionupdate.model.ComparableVersion;
import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public final class ApplyOnceUpdateBehaviour
implements UpdateBehaviour {
   private static final Logger LOG = LoggerFactory.getLogger(ApplyOnceUpdateBehaviour.class);
   private final String _minVersionToApplyFor;
   private final DriveVersionUpdateProcessInfo _process;

   ApplyOnceUpdateBehaviour(DriveVersionUpdateProcessInfo process, String minVersionToApplyFor) {
      this._process = process;
      this._minVersionToApplyFor = minVersionToApplyFor;
   }

   @Override
   public boolean applyForNewVersion(String currentVersion, UpdateBehaviour.UpdateProcessInformationProvider infoProvider) {
      Optional<DriveVersionUpdateProcessBO> lastExecution = infoProvider.getLastExecution(this._process.getProcessorType());
      // Example: a completed run at processor version 1 and a process at version 1 gives 1 < 1,
      // which is false, so it is skipped. Raising the process to 2 makes it due again, but only if
      // ComparableVersion ranks the minimum at or below currentVersion.
      boolean applyForNewVersion = (!lastExecution.isPresent() || lastExecution.get().getProcessorVersion() < this._process.getProcessorVersion()) && new ComparableVersion(this._minVersionToApplyFor).compareTo(new ComparableVersion(currentVersion)) <= 0;
      if (applyForNewVersion) {
         LOG.info("Update process {} was not executed yet and will be applied for version {}.", this._process.asVersionString(), currentVersion);
      }
      return applyForNewVersion;
   }
}
