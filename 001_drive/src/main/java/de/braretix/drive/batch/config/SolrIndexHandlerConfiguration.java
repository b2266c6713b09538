/*
 * Active only in the production profile, where it enables Kafka listener annotations together with
 * the Solr index handler setup.
 */
package de.braretix.drive.batch.config;

import de.braretix.search.shared.config.EnabledSolrIndexHandler;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafka;

@Configuration
@Profile("production")
@EnabledSolrIndexHandler
@EnableKafka
public class SolrIndexHandlerConfiguration {
}
