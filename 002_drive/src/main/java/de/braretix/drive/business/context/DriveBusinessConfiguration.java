/*
 * Spring configuration that provides the system clock and a single named Guava event bus for the
 * business layer.
 */
package de.braretix.drive.business.context;

import com.google.common.eventbus.EventBus;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DriveBusinessConfiguration {

  @Bean
  public Clock clock() {
    // Uses the default time zone of the JVM, not UTC.
    return Clock.systemDefaultZone();
  }

  @Bean
  public EventBus eventBus() {
    return new EventBus("just-drive-event-bus");
  }
}
