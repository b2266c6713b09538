package de.braretix.permission.client.kafka;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Publishes a service's items (and their parents) to the permission service.
 */
@ParametersAreNonnullByDefault
public interface PermissionItemProducer {

    @Nonnull
    WaitForOffsets publishItem(String itemId, Optional<String> parentId);

    @Nonnull
    WaitForOffsets publishDeletedItem(String itemId);

    /**
     * Runs {@code publishAll}, which publishes every item of the given type again, and sends its records.
     */
    void republish(String itemType, Runnable publishAll);
}
