/*
 * Builds the HTTP Solr client for the configured contentExtractor URL, exposed as a bean whose
 * name, taken from the method, matches the qualifier the update service injects.
 */
package de.braretix.drive.content.impl;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class SolrClientFactory {
  /**
   * Spring calls close on shutdown, releasing the client's HTTP connections.
   */
  @Bean(destroyMethod = "close")
  @Nonnull
  public SolrClient contentExtractorSolrClient(@Value("${just.drive.contentExtractor.solrUrl}") final String solrUrl) {
    return new HttpSolrClient.Builder(solrUrl).build();
  }
}
