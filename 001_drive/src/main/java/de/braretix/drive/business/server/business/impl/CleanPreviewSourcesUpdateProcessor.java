/*
 * Update step that deletes preview sources through the document manager. It runs once when the
 * application reaches 13.6.0 or later, and only while the document manager reports itself
 * available.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.jdoc.rest.service.client.DocumentManager;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class CleanPreviewSourcesUpdateProcessor
implements DriveVersionUpdateProcessor {
   private static final UpdateProcessorType UPDATE_PROCESSOR_TYPE = new UpdateProcessorType("CLEAN_PREVIEW_SOURCES");
   private final DocumentManager _documentManager;

   public CleanPreviewSourcesUpdateProcessor(DocumentManager documentManager) {
      this._documentManager = documentManager;
   }

   /**
    * While this is false the process stays REQUIRED, and the version service's background pass
    * tries it again on its next round.
    */
   @Override
   public boolean preconditionsMet() {
      return this._documentManager.isAvailable();
   }

   @Override
   @Nonnull
   public UpdateProcessorType getProcessorType() {
      return UPDATE_PROCESSOR_TYPE;
   }

   @Override
   @Nonnull
   public UpdateBehaviour getUpdateBehaviour() {
      return UpdateBehaviour.onceForVersion(this, "13.6.0");
   }

   @Override
   public void process() {
      this._documentManager.deletePreviewSources();
   }

   /**
    * Raising this number makes the run-once behaviour treat a completed run recorded at version 1
    * as outdated, so the step becomes required again on the next version change.
    */
   @Override
   public int getProcessorVersion() {
      return 1;
   }
}
