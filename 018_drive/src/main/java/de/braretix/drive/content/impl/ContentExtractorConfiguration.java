/*
 * Wires up the content extractor. It scans the file-persistence package, obtains the configured
 * number of extraction runners from the application context at startup and destroys them through
 * their Kafka consumer base type when the context closes. It also exposes a health indicator for
 * the Kafka cluster.
 */
package de.braretix.drive.content.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.content.kafka.AbstractKafkaConsumer;
import de.braretix.drive.filepersistence.DriveFilePersistenceScanMarker;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.DescribeClusterOptions;
import org.apache.kafka.clients.admin.DescribeClusterResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.HealthIndicator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses = DriveFilePersistenceScanMarker.class)
public class ContentExtractorConfiguration {

	private static final Logger LOG = LoggerFactory.getLogger(ContentExtractorConfiguration.class);

	@VisibleForTesting
	final List<ExtractionRunner> _extractionRunners;

	@Autowired
	public ContentExtractorConfiguration(final ApplicationContext applicationContext,
			@Value("${just.drive.contextExtractor.numberOfThreads:2}") final int numberOfThreads) {
		LOG.info("Content Extractor is using {} threads", numberOfThreads);
		// getBean is called once per configured thread, so a value of zero yields an empty list
		// and nothing is destroyed on shutdown.
		_extractionRunners = Stream.generate(() -> applicationContext.getBean(ExtractionRunner.class)).limit(numberOfThreads)
				.collect(Collectors.toList());
	}

	@PreDestroy
	public void destroy() {
		_extractionRunners.forEach(AbstractKafkaConsumer::destroy);
	}

	@Bean
	public HealthIndicator kafkaHealthIndicator(@Value("${just.drive.kafka.boostrapServers:localhost:9092}") final String bootstrapServers) {
		final var props = new Properties();
		props.put("bootstrap.servers", bootstrapServers);
		// One admin client is created together with the bean and reused by every health probe
		// rather than created per check.
		final AdminClient adminClient = AdminClient.create(props);
		// Each probe waits at most one second for the cluster description, and a timeout or broker
		// error arrives as ExecutionException and reports DOWN with that exception.
		final DescribeClusterOptions describeClusterOptions = new DescribeClusterOptions().timeoutMs(1000);
		return () -> {
			final DescribeClusterResult describeCluster = adminClient.describeCluster(describeClusterOptions);
			try {
				// The cluster id and the node count come from the same describe call, so an UP
				// report describes one consistent snapshot.
				final String clusterId = describeCluster.clusterId().get();
				final int nodeCount = describeCluster.nodes().get().size();
				return Health.up().withDetail("clusterId", clusterId).withDetail("nodeCount", nodeCount).build();
			} catch (InterruptedException | ExecutionException e) {
				return Health.down().withException(e).build();
			}
		};
	}
}
