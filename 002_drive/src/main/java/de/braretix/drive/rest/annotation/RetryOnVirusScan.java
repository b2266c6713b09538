package de.braretix.drive.rest.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark methods that should retry when a VirusScanNotCompletedException is thrown.
 * The retry logic waits for a specified time before throwing the exception.
 *
 * <p>
 * When the exception persists after maxAttempts attempts:
 *   - If "vph=t" parameter in the request, returns a placeholder image with HTTP 202 Accepted.
 *   - Otherwise, re-throws the VirusScanNotCompletedException.
 * </p>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RetryOnVirusScan {

    /**
     * Maximum number of attempts.
     * Non-positive values fall back to the configured default.
     */
    int maxAttempts() default -1;

    /**
     * Total time to wait in milliseconds.
     * This time will be divided evenly between retry attempts.
     * Non-positive values fall back to the configured default.
     */
    long waitTimeMillis() default -1;

}
