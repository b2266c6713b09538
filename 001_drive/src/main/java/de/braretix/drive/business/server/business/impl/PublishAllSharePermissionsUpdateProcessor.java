/*
 * Update step that publishes all share permissions through the shares publisher, run once when the
 * application reaches 11.0.0 or later. It keeps the default precondition, so it runs on the first
 * background pass.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class PublishAllSharePermissionsUpdateProcessor
implements DriveVersionUpdateProcessor {
   private static final UpdateProcessorType UPDATE_PROCESSOR_TYPE = new UpdateProcessorType("PUBLISH_SHARE_PERMISSIONS");
   private final SharesPublisher _sharesPublisher;

   @Autowired
   public PublishAllSharePermissionsUpdateProcessor(SharesPublisher sharesPublisher) {
      this._sharesPublisher = sharesPublisher;
   }

   @Override
   public UpdateProcessorType getProcessorType() {
      return UPDATE_PROCESSOR_TYPE;
   }

   @Override
   public UpdateBehaviour getUpdateBehaviour() {
      return UpdateBehaviour.onceForVersion(this, "11.0.0");
   }

   @Override
   public void process() {
      this._sharesPublisher.publishAllSharePermissions();
   }

   /**
    * With no completed run recorded, or one recorded at version 0, the check 0 < 1 makes the step
    * due. A completed run recorded at 1 is not repeated.
    */
   @Override
   public int getProcessorVersion() {
      return 1;
   }
}
