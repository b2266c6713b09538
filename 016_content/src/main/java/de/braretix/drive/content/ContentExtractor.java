/*
 * Spring Boot entry point. main starts the application context from this class, whose component
 * scanning brings up the extraction service and configuration beans. The composite meter registry
 * auto-configuration is left out.
 */
package de.braretix.drive.content;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.actuate.autoconfigure.metrics.CompositeMeterRegistryAutoConfiguration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication(exclude = { CompositeMeterRegistryAutoConfiguration.class })
@ParametersAreNonnullByDefault
public class ContentExtractor {

  public static void main(final String[] args) {
    new SpringApplicationBuilder(ContentExtractor.class).run(args);
  }
}
