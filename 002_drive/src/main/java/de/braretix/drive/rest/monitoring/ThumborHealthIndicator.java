/*
 * Spring health check for the Thumbor service, reporting UP when ThumborHealthCheck.isAvailable
 * returns true and DOWN otherwise.
 */
package de.braretix.drive.rest.monitoring;

import de.braretix.drive.business.thumbor.ThumborHealthCheck;

import org.springframework.boot.health.contributor.AbstractHealthIndicator;
import org.springframework.boot.health.contributor.Health;
import org.springframework.boot.health.contributor.Status;
import org.springframework.stereotype.Service;

@Service
public class ThumborHealthIndicator extends AbstractHealthIndicator {

  private final ThumborHealthCheck _thumborHealthCheck;

  public ThumborHealthIndicator(final ThumborHealthCheck thumborHealthCheck) {
    // AbstractHealthIndicator logs this message when doHealthCheck throws, and then reports DOWN.
    super("Thumbor health check failed");
    _thumborHealthCheck = thumborHealthCheck;
  }

  @Override
  protected void doHealthCheck(final Health.Builder builder) throws Exception {
    final boolean isAvailable = _thumborHealthCheck.isAvailable();
    final Status status = isAvailable ? Status.UP : Status.DOWN;
    builder.status(status);
  }

}
