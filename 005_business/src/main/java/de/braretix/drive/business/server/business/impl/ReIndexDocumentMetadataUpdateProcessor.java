/*
 * Update process that, when run, queues every document for metadata re-indexing unless the
 * re-index-on-update setting is off. Its behaviour is the shared UPDATE_ALWAYS_ON_PRIMARY
 * constant, and it keeps the default processor version of 0.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.common.ZookeeperConfigurationService;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;
import de.braretix.drive.persistence.search.SearchIndexQueueDAO;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * {@link DriveVersionUpdateProcessor} which will re-index metadata for all documents.
 */
@Service
@ParametersAreNonnullByDefault
public class ReIndexDocumentMetadataUpdateProcessor implements DriveVersionUpdateProcessor
{
	private static final Logger LOG = LoggerFactory.getLogger(ReIndexDocumentMetadataUpdateProcessor.class);
	
	private static final UpdateProcessorType REINDEX_DOCUMENT_METADATA_TYPE = new UpdateProcessorType(
					"REINDEX_DOCUMENT_METADATA");
	
	private final SearchIndexQueueDAO _searchIndexQueueDAO;
	
	private final ZookeeperConfigurationService _zookeeperConfigurationService;
	
	
	
	@Autowired
	public ReIndexDocumentMetadataUpdateProcessor(SearchIndexQueueDAO searchIndexQueueDAO,
					ZookeeperConfigurationService zookeeperConfigurationService)
	{
		_searchIndexQueueDAO = searchIndexQueueDAO;
		_zookeeperConfigurationService = zookeeperConfigurationService;
	}
	
	
	
	@Override
	@Nonnull
	public UpdateBehaviour getUpdateBehaviour()
	{
		return UpdateBehaviour.UPDATE_ALWAYS_ON_PRIMARY;
	}
	
	
	
	@Override
	public void process()
	{
		// The setting is read each time process runs, not at construction. An early return is
		// still a normal return, so the version service marks the process COMPLETE and does not
		// retry it for this version.
		if (_zookeeperConfigurationService.shouldReIndexSearchOnUpdate() == false)
		{
			LOG.info("Do not re-index document data because re-index search on update is deactivated!");
			return;
		}
		
		_searchIndexQueueDAO.insertAllDocuments(SearchIndexType.METADATA);
	}
	
	
	
	@Override
	@Nonnull
	public UpdateProcessorType getProcessorType()
	{
		return REINDEX_DOCUMENT_METADATA_TYPE;
	}
	
}
