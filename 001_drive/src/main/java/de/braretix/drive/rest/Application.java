/*
 * Spring Boot entry point that starts the application either from main or, through
 * SpringBootServletInitializer, inside a servlet container. Component scanning and
 * auto-configuration start from this package. The composite meter registry, Kafka and default
 * user-details auto-configurations are switched off. The file-upload and ZooKeeper-sourced
 * property classes are bound as configuration properties.
 */
package de.braretix.drive.rest;

import de.braretix.drive.business.common.ConfigPropertiesFromZookeeper;
import de.braretix.drive.business.common.FileUploadConfigProperties;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

@SpringBootApplication(exclude = { CompositeMeterRegistryAutoConfiguration.class, KafkaAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class })
@EnableConfigurationProperties({FileUploadConfigProperties.class, ConfigPropertiesFromZookeeper.class})
@ParametersAreNonnullByDefault
public class Application extends SpringBootServletInitializer {

    /**
     * Main Spring boot application run method
     *
     * @param args  command-line arguments passed to the jar
     * @throws IOException
     */
    public static void main(final String[] args) throws IOException {
        // Builds and runs the application context with the command-line arguments. The returned
        // context is not kept.
        new SpringApplicationBuilder(Application.class).run(args);
    }

}
