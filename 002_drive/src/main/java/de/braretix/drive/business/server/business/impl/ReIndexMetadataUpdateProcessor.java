/*
 * Update step that queues a metadata reindex through SolrIndexQueueProducer, once per processor
 * version, for runtime versions from "25.1" on. Its preconditions are always met.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.search.SolrIndexQueueProducer;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReIndexMetadataUpdateProcessor implements DriveVersionUpdateProcessor {

    private static final UpdateProcessorType REINDEX_METADATA = new UpdateProcessorType("REINDEX_METADATA");

    private final SolrIndexQueueProducer _solrIndexQueueProducer;

    @Autowired
    public ReIndexMetadataUpdateProcessor(final SolrIndexQueueProducer solrIndexQueueProducer) {
        _solrIndexQueueProducer = solrIndexQueueProducer;
    }

    @Override
    public UpdateBehaviour getUpdateBehaviour() {
        return UpdateBehaviour.onceForVersion(this, "25.1");
    }

    @Override
    public void process() {
        // The version service marks the step COMPLETE as soon as this call returns.
        _solrIndexQueueProducer.reindexMetadata();
    }

    @Override
    public UpdateProcessorType getProcessorType() {
        return REINDEX_METADATA;
    }

    @Override
    public int getProcessorVersion() {
        // With version 1, a completion recorded with version 0 triggers one more run, and a
        // recorded 1 stops further runs.
        return 1;
    }
}
