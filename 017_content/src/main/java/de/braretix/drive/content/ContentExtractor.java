package de.braretix.drive.content;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.micrometer.metrics.autoconfigure.CompositeMeterRegistryAutoConfiguration;

/**
 * Main Class for the Content Extractor. Starts the Spring application.
 *
 */
@SpringBootApplication(
    exclude = {
        CompositeMeterRegistryAutoConfiguration.class
    })
public class ContentExtractor {

  /**
   * Main method. Starts the Application.
   *
   * @param args the command line arguments
   */
  public static void main(final String[] args) {
    // Starts the Spring context from this class's package. The composite meter registry
    // auto-configuration is excluded in the annotation above.
    new SpringApplicationBuilder(ContentExtractor.class).run(args);
  }
}
