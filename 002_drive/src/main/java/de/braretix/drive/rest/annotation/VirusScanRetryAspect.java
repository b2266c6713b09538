/*
 * Wraps every method annotated with RetryOnVirusScan in a retry loop. The method is called up to
 * maxAttempts times, with a sleep between calls, as long as it throws
 * VirusScanNotCompletedException. When every attempt fails, the current request's vph parameter
 * decides the outcome: either a 202 response carrying a PNG placeholder, or the last exception
 * rethrown. The placeholder bytes are read from the classpath once and then kept in a field that
 * all requests share.
 */
package de.braretix.drive.rest.annotation;

import de.braretix.drive.business.file.VirusScanNotCompletedException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class VirusScanRetryAspect {

    private static final Logger LOG = LoggerFactory.getLogger(VirusScanRetryAspect.class);

    /**
     * Cached placeholder image to avoid reloading from classpath on every request
     */
    byte @Nullable [] _cachedPlaceholderImage;

    /**
     * Spring supplies a proxy here that resolves to the request bound to the calling thread, so
     * one aspect instance can serve concurrent requests.
     */
    private final HttpServletRequest _request;

    /**
     * When the property is absent, three attempts are used.
     */
    @Value("${virus-scan.retry.max-attempts:3}")
    private int _defaultMaxAttempts;

    /**
     * When the property is absent, the total wait is 2000 ms, spread across the gaps between
     * attempts.
     */
    @Value("${virus-scan.retry.wait-time-millis:2000}")
    private long _defaultWaitTimeMillis;

    public VirusScanRetryAspect(final HttpServletRequest request) {
        _request = request;
    }

    @Around("@annotation(retryOnVirusScan)")
    public Object retryOnVirusScanException(final ProceedingJoinPoint joinPoint, final RetryOnVirusScan retryOnVirusScan)
            throws Throwable {
        final int maxAttempts = retryOnVirusScan.maxAttempts() > 0 ? retryOnVirusScan.maxAttempts() : _defaultMaxAttempts;
        final long waitTimeMillis = retryOnVirusScan.waitTimeMillis() > 0 ? retryOnVirusScan.waitTimeMillis() : _defaultWaitTimeMillis;
        // The total wait is split over the maxAttempts-1 gaps. With the defaults, 2000/(3-1) gives
        // 1000 ms per sleep, two sleeps in all. With one attempt there is no gap, which also
        // avoids dividing by zero. Integer division truncates, so 1001 ms over 3 attempts gives
        // 500 ms per sleep.
        final long delayBetweenAttempts = maxAttempts > 1 ? waitTimeMillis / (maxAttempts - 1) : 0L;

        VirusScanNotCompletedException lastException = null;

        // Only VirusScanNotCompletedException is caught. Any other exception leaves on the first
        // attempt without a retry.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                return joinPoint.proceed();
            } catch (final VirusScanNotCompletedException e) {
                lastException = e;

                if (attempt < maxAttempts) {
                    LOG.debug("Virus scan not completed on attempt {}/{}. Retrying in {}ms...",
                            attempt, maxAttempts, delayBetweenAttempts);
                    // No sleep follows the last attempt, and an InterruptedException from the
                    // sleep propagates out of the advice.
                    Thread.sleep(delayBetweenAttempts);
                } else {
                    LOG.debug("Virus scan not completed after {} attempts. Throwing exception.", maxAttempts);
                }
            }
        }

        // If the configured default attempt count is zero or negative, the loop never runs and
        // this check throws a NullPointerException.
        Objects.requireNonNull(lastException, "lastException must not be null");

        if (shouldReturnPlaceholder()) {
            return placeholderResponse(lastException);
        }

        throw lastException;
    }

    private boolean shouldReturnPlaceholder() {
        final String paramValue = _request.getParameter("vph");
        // The match is exact and case-sensitive. A missing parameter gives null, which matches
        // none of the three values.
        return "t".equals(paramValue) || "1".equals(paramValue) || "true".equals(paramValue);
    }

    /**
     * 202 Accepted together with no-store tells clients the content is pending, and keeps caches
     * from holding the placeholder in place of the real image.
     */
    private ResponseEntity<byte[]> placeholderResponse(final VirusScanNotCompletedException originalException) {
        final var headers = new HttpHeaders();
        headers.setContentType(MediaType.IMAGE_PNG);
        headers.setCacheControl(CacheControl.noStore());
        headers.set("X-Virus-Scan-Status", "pending");

        return ResponseEntity.status(HttpStatus.ACCEPTED)
                .headers(headers)
                .body(loadPlaceholderImage(originalException));
    }

    private byte[] loadPlaceholderImage(final VirusScanNotCompletedException originalException) {
        // Once a load succeeds, later calls return the same array. A failed load caches nothing,
        // so the next call reads the classpath again.
        if (_cachedPlaceholderImage != null) {
            return _cachedPlaceholderImage;
        }

        try {
            _cachedPlaceholderImage = new ClassPathResource("static/virus-scan-placeholder.png").getInputStream()
                    .readAllBytes();
            return _cachedPlaceholderImage;
        } catch (final IOException e) {
            LOG.error("Failed to load placeholder image", e);
            // Re-throw the original exception if we can't load the placeholder
            throw originalException;
        }
    }
}
