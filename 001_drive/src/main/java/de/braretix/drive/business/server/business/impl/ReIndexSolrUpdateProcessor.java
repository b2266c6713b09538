/*
 * Update step that rebuilds the search index for all documents, run once when the application
 * reaches 12.1 or later. It has no precondition beyond the default.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.search.DocumentSearchService;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ReIndexSolrUpdateProcessor
implements DriveVersionUpdateProcessor {
   private static final UpdateProcessorType REINDEX_SOLR = new UpdateProcessorType("REINDEX_SOLR");
   private final DocumentSearchService _documentSearchService;

   @Autowired
   public ReIndexSolrUpdateProcessor(DocumentSearchService documentSearchService) {
      this._documentSearchService = documentSearchService;
   }

   @Override
   @Nonnull
   public UpdateBehaviour getUpdateBehaviour() {
      return UpdateBehaviour.onceForVersion(this, "12.1");
   }

   @Override
   public int getProcessorVersion() {
      // A completed run recorded at version 0 gives 0 < 0, which is false, so once completed the
      // step is not repeated unless this number is raised. With no run recorded, it is due.
      return 0;
   }

   @Override
   public void process() {
      this._documentSearchService.reindexAllDocuments();
   }

   @Override
   @Nonnull
   public UpdateProcessorType getProcessorType() {
      return REINDEX_SOLR;
   }
}
