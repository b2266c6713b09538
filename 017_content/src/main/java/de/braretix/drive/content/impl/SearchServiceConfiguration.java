/*
 * Enables, through its annotation, the search service connector that ExtractionRunner uses for
 * indexing.
 */
package de.braretix.drive.content.impl;

import de.braretix.search.shared.config.EnabledSearchServiceInternalConnector;

import org.springframework.context.annotation.Configuration;

@Configuration
@EnabledSearchServiceInternalConnector
public class SearchServiceConfiguration {}
