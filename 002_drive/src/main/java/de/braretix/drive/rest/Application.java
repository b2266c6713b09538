/*
 * Starts the drive REST service as a Spring Boot application, runnable from main or deployable as
 * a servlet through SpringBootServletInitializer. It turns off three auto-configurations, binds
 * three configuration-property classes, and applies the EnabledSearchServiceInternalConnector
 * annotation to the context.
 */
package de.braretix.drive.rest;

import de.braretix.drive.business.common.CommonConfigurationProperties;
import de.braretix.drive.business.common.FileUploadConfigProperties;
import de.braretix.drive.business.common.JustConfig;
import de.braretix.search.shared.config.EnabledSearchServiceInternalConnector;

import java.io.IOException;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.kafka.autoconfigure.KafkaAutoConfiguration;
import org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Spring builds no beans from the excluded auto-configurations. Excluding the user-details one
 * also means Spring Boot creates no default in-memory user with a generated password.
 */
@SpringBootApplication(exclude = {
        CompositeMeterRegistryAutoConfiguration.class,
        KafkaAutoConfiguration.class,
        UserDetailsServiceAutoConfiguration.class
})
@EnableConfigurationProperties({FileUploadConfigProperties.class, CommonConfigurationProperties.class, JustConfig.class})
@EnabledSearchServiceInternalConnector
public class Application extends SpringBootServletInitializer {

    public static void main(String[] args) throws IOException {
        // Application is the primary source, so component scanning starts at the
        // de.braretix.drive.rest package and covers its sub-packages.
        final SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
        builder.run(args);
    }
}
