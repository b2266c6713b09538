package de.braretix.permission.client.kafka;

import de.braretix.permission.client.model.Role;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Publishes single role assignments to the permission service: whoever has the replacement role also has the role.
 */
@ParametersAreNonnullByDefault
public interface SingleRoleAssignmentProducer {

    @Nonnull
    WaitForOffsets addRoleReplacement(Role role, Role replacement);

    @Nonnull
    WaitForOffsets deleteRoleReplacement(Role role, Role replacement);

    /**
     * Runs {@code publishAll}, which adds every role replacement of the item roles of the given item type again, and
     * sends its records.
     */
    void republishForAllItemRoles(String itemType, Runnable publishAll);
}
