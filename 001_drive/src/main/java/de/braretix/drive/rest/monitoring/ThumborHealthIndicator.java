/*
 * Reports Thumbor availability to Spring Boot's health endpoint by mapping
 * ThumborHealthCheck.isAvailable to UP or DOWN on every check.
 */
package de.braretix.drive.rest.monitoring;

import de.braretix.drive.business.thumbor.ThumborHealthCheck;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.actuate.health.AbstractHealthIndicator;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ThumborHealthIndicator
    extends AbstractHealthIndicator
{
    private final ThumborHealthCheck _thumborHealthCheck;


    public ThumborHealthIndicator(
        final ThumborHealthCheck thumborHealthCheck)
    {
        // AbstractHealthIndicator logs this message when doHealthCheck throws; the status is then
        // DOWN with the exception attached.
        super("Thumbor health check failed");
        _thumborHealthCheck = thumborHealthCheck;
    }


    @Override
    protected void doHealthCheck(final Health.Builder builder)
        throws Exception
    {
        // A false result gives DOWN without an exception, so no message is logged in that case.
        final boolean available = _thumborHealthCheck.isAvailable();
        final Status status = available ? Status.UP : Status.DOWN;
        builder.status(status);
    }
}
