/*
 * Registers the Solr ping health indicator only when the Solr client class is on the classpath, at
 * least one SolrClient bean exists and the solrPing indicator is enabled. It runs after the Solr
 * auto-configuration, so client beans are already defined, and before the health indicator
 * auto-configuration, so that configuration collects the new indicator.
 */
package de.braretix.drive.rest.monitoring;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.springframework.boot.actuate.autoconfigure.health.CompositeHealthIndicatorConfiguration;
import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.actuate.autoconfigure.health.HealthIndicatorAutoConfiguration;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.solr.SolrAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(SolrClient.class)
@ConditionalOnBean(SolrClient.class)
@ConditionalOnEnabledHealthIndicator("solrPing")
@AutoConfigureBefore(HealthIndicatorAutoConfiguration.class)
@AutoConfigureAfter(SolrAutoConfiguration.class)
@ParametersAreNonnullByDefault
public class SolrPingHealthIndicatorAutoConfiguration
    extends CompositeHealthIndicatorConfiguration<SolrPingHealthIndicator, SolrClient> {

  /**
   * Spring fills this with every SolrClient bean, keyed by bean name.
   */
  private final Map<String, SolrClient> _solrClients;

  public SolrPingHealthIndicatorAutoConfiguration(final Map<String, SolrClient> solrClients) {
    _solrClients = solrClients;
  }

  /**
   * With one client, the base class builds a single SolrPingHealthIndicator through its client
   * constructor. With several, it combines one per client into a composite keyed by bean name. A
   * bean named solrPingHealthIndicator defined elsewhere suppresses this one.
   */
  @Bean
  @ConditionalOnMissingBean(name = "solrPingHealthIndicator")
  @Nonnull
  public HealthIndicator solrPingHealthIndicator() {
    return createHealthIndicator(_solrClients);
  }
}
