/*
 * Single-method functional interface taking offsets keyed by topic name and a deadline, returning
 * a boolean.
 */
package de.braretix.permission.client;

import java.time.Instant;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@FunctionalInterface
public interface PermissionOffsetChecker {
    boolean waitForOffsets(Map<String, Long> offsetsPerTopic, Instant deadline);
}
