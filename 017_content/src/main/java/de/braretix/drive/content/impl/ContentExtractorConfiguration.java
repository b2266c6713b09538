package de.braretix.drive.content.impl;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.content.kafka.AbstractKafkaConsumer;
import de.braretix.drive.filepersistence.DriveFilePersistenceScanMarker;

import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.Map;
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
import org.springframework.boot.kafka.autoconfigure.KafkaProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/** Configuration class for the content extractor. */
@Configuration
@ComponentScan(
    basePackageClasses = {
      DriveFilePersistenceScanMarker.class // scan drive file persistence
    })
public class ContentExtractorConfiguration {
  private static final Logger LOG  = LoggerFactory.getLogger(ContentExtractorConfiguration.class);
  @VisibleForTesting
  final List<ExtractionRunner> _extractionRunners;

  /**
   * Constructor.
   *
   * @param applicationContext the ApplicationContext to create the ExtractionRunner
   * @param numberOfThreads number of threads to use
   */
  @Autowired
  public ContentExtractorConfiguration(
      final ApplicationContext applicationContext,
      @Value("${just.drive.contextExtractor.numberOfThreads:2}")
      final int numberOfThreads) {

    LOG.info("Content Extractor is using {} threads", numberOfThreads);

    // ExtractionRunner is prototype-scoped, so each getBean call returns a new runner with its own
    // consumer. With 0 threads no runner is created; a negative count makes limit throw
    // IllegalArgumentException.
    _extractionRunners =
        Stream.generate(() -> applicationContext.getBean(ExtractionRunner.class))
            .limit(numberOfThreads)
            .collect(Collectors.toList());
  }

  /**
   * Shuts down the kafka consumer of the {@link ExtractionRunner}s if the context is shutdown.
   */
  @PreDestroy
  public void destroy() {
    // Runs when the context closes, shutting down each runner's Kafka consumer.
    _extractionRunners.forEach(AbstractKafkaConsumer::destroy);
  }

  /**
   * Bean for HealthIndicator, which checks the connection to the kafka-broker and reports its clusterId
   * and node count.
   *
   * @param kafkaProperties kafka properties provided by spring boot
   * @return the kafka health indicator
   */
  @Bean
  public HealthIndicator kafkaHealthIndicator(final KafkaProperties kafkaProperties) {
    final Map<String, Object> props = kafkaProperties.buildAdminProperties();
    // One admin client is created with the bean and reused by every health call.
    final AdminClient adminClient = AdminClient.create(props);
    // Each cluster query gives up after 1000 ms. A broker that is unreachable then reports DOWN
    // through the ExecutionException instead of hanging the health check.
    final DescribeClusterOptions describeClusterOptions = new DescribeClusterOptions().timeoutMs(1000);
    return () -> {
      final DescribeClusterResult describeCluster = adminClient.describeCluster(describeClusterOptions);
      try {
        final String clusterId = describeCluster.clusterId().get();
        final int nodeCount = describeCluster.nodes().get().size();
        return Health.up().withDetail("clusterId", clusterId).withDetail("nodeCount", nodeCount).build();
      } catch (InterruptedException | ExecutionException e) {
        return Health.down().withException(e).build();
      }
    };
  }
}
