/*
 * Creates Solr clients that talk HTTP to the URL passed on each call.
 */
package de.braretix.drive.business.search;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class SolrClientFactoryImpl implements SolrClientFactory {

  @Override
  public SolrClient createSolrClient(final String solrUrl) {
    // Each call builds a new client and keeps no reference to it, so closing it is up to the
    // caller.
    return new HttpSolrClient.Builder(solrUrl).build();
  }

}
