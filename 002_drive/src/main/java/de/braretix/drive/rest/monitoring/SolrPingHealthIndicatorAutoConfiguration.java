/*
 * Registers a Solr ping health contributor when the Solr client class is on the classpath, at
 * least one SolrClient bean exists and the solrPing indicator is enabled. It is processed before
 * the generic health auto-configuration, and the bean is skipped if one named
 * solrPingHealthIndicator already exists.
 */
package de.braretix.drive.rest.monitoring;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.springframework.boot.health.autoconfigure.contributor.CompositeHealthContributorConfiguration;
import org.springframework.boot.health.autoconfigure.contributor.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.health.autoconfigure.contributor.HealthContributorAutoConfiguration;
import org.springframework.boot.health.contributor.HealthContributor;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(SolrClient.class)
@ConditionalOnBean(SolrClient.class)
@ConditionalOnEnabledHealthIndicator("solrPing")
@AutoConfigureBefore(HealthContributorAutoConfiguration.class)
@ParametersAreNonnullByDefault
public class SolrPingHealthIndicatorAutoConfiguration
		extends CompositeHealthContributorConfiguration<SolrPingHealthIndicator, SolrClient> {
	private final Map<String, SolrClient> _solrClients;

	/**
	 * Spring injects every SolrClient bean keyed by bean name; the superclass uses the
	 * SolrPingHealthIndicator constructor to build one indicator per client.
	 */
	public SolrPingHealthIndicatorAutoConfiguration(final Map<String, SolrClient> solrClients) {
		super(SolrPingHealthIndicator::new);
		this._solrClients = solrClients;
	}

	@Bean
	@ConditionalOnMissingBean(name = "solrPingHealthIndicator")
	@Nonnull
	public HealthContributor solrPingHealthIndicator() {
		// With one client this yields a single indicator; with several, a composite whose children
		// are named after the client beans.
		return createContributor(_solrClients);
	}
}
