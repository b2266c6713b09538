/*
 * Enables Spring's @Scheduled processing and declares a single-thread TaskScheduler plus a
 * SolrClient for the write URL.
 */
package de.braretix.drive.batch.config;

import de.braretix.drive.business.search.SolrClientFactory;

import org.apache.solr.client.solrj.SolrClient;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
@EnableScheduling
public class DriveBatchProcessingConfiguration {

  @Bean
  public TaskScheduler changeMergeJobTaskScheduler() {
    ThreadPoolTaskScheduler defaultManagedTaskScheduler = new ThreadPoolTaskScheduler();
    // With one thread, tasks on this scheduler run one at a time, so a long run delays the next
    // one.
    defaultManagedTaskScheduler.setPoolSize(1);
    return defaultManagedTaskScheduler;
  }

  @Bean
  public SolrClient writeSolrClient(final SolrClientFactory solrClientFactory,
      @Value("${just.drive.solr.writeUrl}") final String writeSolrUrl) {
    return solrClientFactory.createSolrClient(writeSolrUrl);
  }
}
