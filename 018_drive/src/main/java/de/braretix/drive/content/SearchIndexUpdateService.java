/*
 * Declares a contract for writing document text into a Solr search index and for checking whether
 * Solr responds.
 */
package de.braretix.drive.content;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrServerException;

@ParametersAreNonnullByDefault
public interface SearchIndexUpdateService
{
    public void update(String documentId, String content) throws SolrServerException, IOException;

    public boolean isSolrAvailable();
}
