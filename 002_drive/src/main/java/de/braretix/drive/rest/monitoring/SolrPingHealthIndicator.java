/*
 * Reports Solr health by pinging through the given client: a response status of 0 means UP, any
 * other value DOWN, and the raw code is added as a detail. HTTP clients also report their base
 * URL.
 */
package de.braretix.drive.rest.monitoring;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.springframework.boot.health.contributor.AbstractHealthIndicator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.Status;

@ParametersAreNonnullByDefault
public class SolrPingHealthIndicator extends AbstractHealthIndicator {
	private final SolrClient _solrClient;

	public SolrPingHealthIndicator(final SolrClient solrClient) {
		// AbstractHealthIndicator uses this message when the ping throws, and turns the exception
		// into a DOWN result.
		super("Solr ping health check failed");
		_solrClient = solrClient;
	}

	@Override
	protected void doHealthCheck(final Health.Builder builder) throws Exception {
		final SolrPingResponse response = _solrClient.ping();
		final int statusCode = response.getStatus();
		final Status status = statusCode == 0 ? Status.UP : Status.DOWN;
		builder.status(status).withDetail("status", statusCode);
		if (_solrClient instanceof HttpSolrClient) {
			final var httpSolrClient = (HttpSolrClient) _solrClient;
			builder.withDetail("baseUrl", httpSolrClient.getBaseURL());
		}

	}
}
