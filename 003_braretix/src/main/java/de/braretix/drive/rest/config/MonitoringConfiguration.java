package de.braretix.drive.rest.config;

import io.micrometer.observation.ObservationPredicate;

import org.springframework.boot.actuate.autoconfigure.tracing.ConditionalOnEnabledTracing;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.observation.ServerRequestObservationContext;

@Configuration
@ConditionalOnEnabledTracing
public class MonitoringConfiguration {

    @Bean
    ObservationPredicate noMonitoringObservations() {
        return (name, context) -> {
            if (name.equals("http.server.requests") && context instanceof ServerRequestObservationContext serverContext) {
                return !serverContext.getCarrier().getRequestURI().contains("/internal/monitoring");
            }
            return true;
        };
    }
}
