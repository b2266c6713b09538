/*
 * Only when tracing export is enabled, registers an observation predicate that drops HTTP server
 * request observations for monitoring endpoints and lets every other observation through.
 */
package de.braretix.drive.rest.config;

import io.micrometer.observation.ObservationPredicate;

import org.springframework.boot.micrometer.tracing.autoconfigure.ConditionalOnEnabledTracingExport;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.observation.ServerRequestObservationContext;

@Configuration
@ConditionalOnEnabledTracingExport
public class MonitoringConfiguration {

    @Bean
    ObservationPredicate noMonitoringObservations() {
        return (name, context) -> {
            if (name.equals("http.server.requests") && context instanceof ServerRequestObservationContext serverContext) {
                // Matching is by substring, so any request URI containing /internal/monitoring,
                // for example /api/internal/monitoring/health, is excluded.
                return !serverContext.getCarrier().getRequestURI().contains("/internal/monitoring");
            }
            return true;
        };
    }
}
