/*
 * Contract for one update step: when it must run, whether it can run now, the work itself, and
 * registering with a version service.
 */
package de.braretix.drive.business.server.business;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DriveVersionUpdateProcessor
extends DriveVersionUpdateProcessInfo {
   @Nonnull
   public UpdateBehaviour getUpdateBehaviour();

   /**
    * Returning false defers the step without completing it.
    */
   public default boolean preconditionsMet() {
      return true;
   }

   public void process();

   public default void register(DriveVersionService driveVersionService) {
      driveVersionService.register(this);
   }
}
