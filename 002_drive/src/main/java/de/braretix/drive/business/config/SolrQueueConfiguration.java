/*
 * Spring configuration that switches on the shared Solr index queue in every profile.
 */
package de.braretix.drive.business.config;

import de.braretix.search.shared.config.EnabledSolrIndexQueue;

import org.springframework.context.annotation.Configuration;

@Configuration
@EnabledSolrIndexQueue
public class SolrQueueConfiguration {}
