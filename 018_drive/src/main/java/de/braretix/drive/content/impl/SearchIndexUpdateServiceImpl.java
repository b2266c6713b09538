/*
 * Writes a document's text into a Solr collection as an atomic update keyed by the document id,
 * setting its type, app id and content fields, and reports whether Solr is reachable by pinging
 * the client.
 */
package de.braretix.drive.content.impl;

import de.braretix.drive.content.SearchIndexUpdateService;

import java.io.IOException;
import java.util.Collections;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class SearchIndexUpdateServiceImpl implements SearchIndexUpdateService
{
    private final SolrClient _solrClient;

    private final String _collection;

    // Solr atomic update modifier: replaces the field value on an existing document
    private static final String SET = "set";

    /**
     * Spring falls back to the collection name "common" when the property is not configured.
     */
    @Autowired
    SearchIndexUpdateServiceImpl(SolrClient solrClient,
                                 @Value("${just.drive.solr.collection:common}") String collection)
    {
        _solrClient = solrClient;
        _collection = collection;
    }

    @Override
    public void update(String documentId, String content) throws SolrServerException, IOException
    {

        SolrInputDocument solrDocument = new SolrInputDocument();
        solrDocument.setField("id", documentId);
        // Each singleton map with the "set" modifier makes Solr replace only that field, so other
        // stored fields of the same id are kept.
        solrDocument.setField("type", Collections.singletonMap(SET, "DRIVE_DOCUMENT"));
        solrDocument.setField("just_app_id", Collections.singletonMap(SET, "DRIVE"));
        solrDocument.setField("content", Collections.singletonMap(SET, content));

        _solrClient.add(_collection, solrDocument);
    }

    @Override
    public boolean isSolrAvailable()
    {
        // Any failure, unchecked ones included, becomes false, so callers get a plain availability
        // flag instead of an exception.
        try
        {
            _solrClient.ping();
            return true;
        } catch (SolrServerException | IOException | RuntimeException e)
        {
            return false;
        }
    }
}
