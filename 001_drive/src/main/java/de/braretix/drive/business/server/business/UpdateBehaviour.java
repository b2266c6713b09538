/*
 * Strategy that decides, per update process, whether a new application version requires it. It
 * offers a run-once factory and a shared always-run instance; the provider supplies the last
 * completed execution per processor type.
 */
package de.braretix.drive.business.server.business;

import com.google.common.base.Optional;

import de.braretix.drive.common.versionupdate.model.DriveVersionUpdateProcessBO;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UpdateBehaviour {
   public boolean applyForNewVersion(String currentVersion, UpdateProcessInformationProvider infoProvider);

   @Nonnull
   public static UpdateBehaviour onceForVersion(DriveVersionUpdateProcessInfo process, String minVersionToApplyFor) {
      return new ApplyOnceUpdateBehaviour(process, minVersionToApplyFor);
   }

   @Nonnull
   public static UpdateBehaviour always() {
      return UPDATE_ALWAYS_ON_PRIMARY;
   }

   /**
    * Shared stateless instance. Equality goes by class, so every instance of this anonymous class
    * is equal, and hashCode uses the class name to stay consistent with that.
    */
   UpdateBehaviour UPDATE_ALWAYS_ON_PRIMARY = new UpdateBehaviour(){

      @Override
      public boolean applyForNewVersion(String currentVersion, UpdateProcessInformationProvider historyProvider) {
         return true;
      }

      @Override
      public boolean equals(Object other) {
         return other != null && other.getClass().equals(this.getClass());
      }

      @Override
      public int hashCode() {
         return this.getClass().getName().hashCode();
      }
   };

   @ParametersAreNonnullByDefault
   public static interface UpdateProcessInformationProvider {
      /**
       * Absent when the type has never completed.
       */
      @Nonnull
      public Optional<DriveVersionUpdateProcessBO> getLastExecution(UpdateProcessorType processorType);
   }
}
