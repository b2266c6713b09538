/*
 * Polls the Thumbor health endpoint every five seconds, starting at once, and keeps the result in
 * a volatile flag that isAvailable reads without making a request. A check passes only on HTTP 200
 * with a body of exactly WORKING. A warning is logged only when the state turns from available to
 * unavailable, and an info message when it turns back, so a long outage logs just once.
 */
package de.braretix.drive.business.thumbor.impl;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestOperations;

@ParametersAreNonnullByDefault
@Service
public class ThumborHealthCheckImpl implements ThumborHealthCheck
{
    private static final Logger LOG = LoggerFactory.getLogger(ThumborHealthCheckImpl.class);
    private static final int FIVE_SECONDS_IN_MS = 5 * 1000;

    private final RestOperations _restOperations;
    private final String _thumborHealthUrl;
    /**
     * Starts true so that the first failed check logs a warning. It is volatile because the
     * scheduler thread writes it while request threads read it.
     */
    private volatile boolean _thumborIsAvailable = true;

    @Autowired
    public ThumborHealthCheckImpl(@Qualifier("driveFilePersistenceRestTemplate") final RestOperations restOperations,
                                  @Value("${just-thumbor.host:localhost}") final String thumborHostname,
                                  @Value("${just-thumbor.port:8888}") final int thumborPort)
    {
        _restOperations = restOperations;
        _thumborHealthUrl = String.format("http://%s:%s/healthcheck", thumborHostname, thumborPort);
    }

    @Scheduled(initialDelay = 0, fixedRate = FIVE_SECONDS_IN_MS)
    public void scheduledHealthCheck()
    {
        // A REST request is made, and when the Thumbor service is available,
        // it returns a response with status of 200 and body with "WORKING".
        _thumborIsAvailable = checkHealth();
    }

    private boolean checkHealth()
    {
        try
        {
            final ResponseEntity<String> response = _restOperations.getForEntity(_thumborHealthUrl, String.class);

            final HttpStatus statusCode = response.getStatusCode();
            if (statusCode != HttpStatus.OK)
            {
                // Logging depends on the previous state, so repeated failures stay quiet.
                if (_thumborIsAvailable)
                {
                    LOG.warn("Health check request returned status: {} ({})", statusCode.value(), statusCode.getReasonPhrase());
                }
                return false;
            }

            final String result = response.getBody();
            if (!"WORKING".equals(result))
            {
                if (_thumborIsAvailable)
                {
                    LOG.warn("Unexpected response body of health check response: {}", result);
                }
                return false;
            }

            // health check successful
            if (!_thumborIsAvailable)
            {
                LOG.info("Status of Thumbor service is back to normal.");
            }
            return true;
        }
        catch (final ResourceAccessException e)
        {
            if (_thumborIsAvailable)
            {
                LOG.warn("Health check for Thumbor service failed: {}", e.getMessage());
            }
            return false;
        }
        catch (final RuntimeException e)
        {
            LOG.error("Error checking health for Thumbor service.", e);
            return false;
        }
    }

    @Override
    public boolean isAvailable()
    {
        return _thumborIsAvailable;
    }
}
