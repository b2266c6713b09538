package de.braretix.drive.batch.config;

import de.braretix.drive.business.search.SolrClientFactory;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PreDestroy;

import org.apache.solr.client.solrj.SolrClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Spring configuration for batch processing such as scheduled job etc.
 */
@Configuration
@EnableScheduling
@ParametersAreNonnullByDefault
public class DriveBatchProcessingConfiguration {

	@Autowired
	private SolrClientFactory _solrClientFactory;
	private SolrClient _writeSolrClient;

	/**
	 * Creates an own instance of task scheduler only scheduling the job merging
	 * changes. With a pool size of one, this job is not executed multiple times
	 * simultaneously.
	 * 
	 * @return The task scheduler.
	 */
	@Bean
	@Nonnull
	public TaskScheduler changeMergeJobTaskScheduler() {
		ThreadPoolTaskScheduler defaultManagedTaskScheduler = new ThreadPoolTaskScheduler();
		// With one thread only one task of this scheduler runs at a time. A task that falls due
		// while another runs waits for the thread.
		defaultManagedTaskScheduler.setPoolSize(1);
		return defaultManagedTaskScheduler;
	}

	@Bean
	@Nonnull
	public SolrClient writeSolrClient(@Value("${just.drive.solr.writeUrl}") final String writeSolrUrl) {
		// Kept in a field so destroy can close the client on shutdown.
		_writeSolrClient = _solrClientFactory.createSolrClient(writeSolrUrl);
		return _writeSolrClient;
	}

	@PreDestroy
	public void destroy() throws IOException {
		// Stays null if the bean method was never called.
		if (_writeSolrClient != null) {
			_writeSolrClient.close();
		}
	}
}
