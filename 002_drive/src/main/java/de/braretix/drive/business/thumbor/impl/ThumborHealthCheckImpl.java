package de.braretix.drive.business.thumbor.impl;

import de.braretix.drive.business.thumbor.ThumborHealthCheck;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClient;

/**
 * Scheduled task to query the health check of the Thumbor backend. Other services can access the
 * status via the getter.
 */
@Service
public class ThumborHealthCheckImpl implements ThumborHealthCheck {

  private static final Logger LOG = LoggerFactory.getLogger(ThumborHealthCheckImpl.class);
  private static final int FIVE_SECONDS_IN_MS = 5000;

  private final RestClient _thumborHealthRestClient;

  /** The status of the thumbor service. */
  private volatile boolean _thumborIsAvailable = true;

  @Autowired
  public ThumborHealthCheckImpl(
      final RestClient.Builder restClientBuilder,
      @Value("${just-thumbor.host:localhost}") final String thumborHostname,
      @Value("${just-thumbor.port:8888}") final int thumborPort) {

    _thumborHealthRestClient =
        restClientBuilder
            .baseUrl(String.format("https://%s:%s/healthcheck", thumborHostname, thumborPort))
            .build();
  }

  /**
   * Runs every five seconds from startup, so the flag can be at most one interval out of date.
   */
  @Scheduled(initialDelay = 0, fixedRate = FIVE_SECONDS_IN_MS)
  public void scheduledHealthCheck() {
    // Written by the scheduler thread and read by request threads, which is why the field is
    // volatile.
    _thumborIsAvailable = checkHealth();
  }

  /**
   * Attempts to request the health check endpoint from thumbor. The method returns true if the
   * requests completes with HTTP-Status OK and the response body is exactly the text 'WORKING'.
   * Any other HTTP-Status or response body will lead to the method returning false.
   *
   * @return true if thumbor is working
   */
  private boolean checkHealth() {
    try {
      final ResponseEntity<String> response =
          _thumborHealthRestClient.get().retrieve().toEntity(String.class);
      final HttpStatusCode statusCode = response.getStatusCode();
      // retrieve() throws for 4xx and 5xx by default, so this branch only sees other non-OK
      // statuses; those errors reach the RuntimeException branch.
      if (statusCode != HttpStatus.OK) {
        // Warnings are logged only on the transition from available to unavailable, so a lasting
        // outage does not log every five seconds.
        if (_thumborIsAvailable) {
          LOG.warn("Health check request returned status: {} message: ({})", statusCode.value(), response.getBody());
        }
        return false;
      }
      final var result = response.getBody();
      if (!"WORKING".equals(result)) {
        if (_thumborIsAvailable) {
          LOG.warn("Unexpected response body of health check response: {}", result);
        }
        return false;
      }
      // Logged once when the flag flips back from unavailable.
      if (!_thumborIsAvailable) {
        LOG.info("Status of Thumbor service is back to normal.");
      }
      return true;

    } catch (final ResourceAccessException e) {
      if (_thumborIsAvailable) {
        LOG.warn("Health check for Thumbor service failed: {}", e.getMessage());
      }
      return false;
    } catch (final RuntimeException e) {
      // Unlike the branches above, this logs with a stack trace on every failed check, not only on
      // a status change.
      LOG.error("Error checking health for Thumbor service.", e);
      return false;
    }
  }

  /** Returns true, if the last health check reported thumbor as working. */
  @Override
  public boolean isAvailable() {
    return _thumborIsAvailable;
  }
}
