/*
 * Spring configuration that switches on the shared Solr index handler and Kafka listener support,
 * except when the test profile is active.
 */
package de.braretix.drive.business.config;

import de.braretix.search.shared.config.EnabledSolrIndexHandler;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.kafka.annotation.EnableKafka;

@Configuration
@Profile("!test")
@EnabledSolrIndexHandler
@EnableKafka
public class SolrIndexHandlerConfiguration {}
