/*
 * Creates a Solr client for a given URL, so callers get clients through an injected factory.
 */
package de.braretix.drive.business.search;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;

@ParametersAreNonnullByDefault
public interface SolrClientFactory {

  @Nonnull
  SolrClient createSolrClient(String solrUrl);
}
