/*
 * Adds a VERSION detail to the actuator info endpoint, taken from the string literal compiled into
 * this class.
 */
package de.braretix.drive.rest.monitoring;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;
import org.springframework.stereotype.Component;

@Component
public class VersionContributor implements InfoContributor {

  @Override
  public void contribute(final Info.Builder builder) {
    builder.withDetail("VERSION", "26.8.0-6459");
  }

}
