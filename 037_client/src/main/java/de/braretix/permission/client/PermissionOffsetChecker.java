package de.braretix.permission.client;

import de.braretix.toolbox.clock.Deadline;

import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@FunctionalInterface
public interface PermissionOffsetChecker {
    boolean waitForOffsets(Map<String, Long> offsetsPerTopic, Deadline deadline);
}
