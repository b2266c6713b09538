/*
 * Update step that queues a full Solr reindex through SolrIndexQueueProducer for runtime versions
 * from "12.1" on. Its preconditions are always met.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.search.SolrIndexQueueProducer;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReIndexSolrUpdateProcessor implements DriveVersionUpdateProcessor {

    private static final UpdateProcessorType REINDEX_SOLR = new UpdateProcessorType("REINDEX_SOLR");

    private final SolrIndexQueueProducer _solrIndexQueueProducer;

    @Autowired
    public ReIndexSolrUpdateProcessor(final SolrIndexQueueProducer solrIndexQueueProducer) {
        _solrIndexQueueProducer = solrIndexQueueProducer;
    }

    @Override
    public UpdateBehaviour getUpdateBehaviour() {
        return UpdateBehaviour.onceForVersion(this, "12.1");
    }

    @Override
    public int getProcessorVersion() {
        // With version 0, the check that the recorded version is below 0 is false for any
        // non-negative recorded version. The step therefore runs only while no completion is
        // recorded for its type.
        return 0;
    }

    @Override
    public void process() {
        // The version service marks the step COMPLETE as soon as this call returns.
        _solrIndexQueueProducer.reindexFull();
    }

    @Override
    public UpdateProcessorType getProcessorType() {
        return REINDEX_SOLR;
    }
}
