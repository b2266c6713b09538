package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;

/**
 * Combines publishing share items with publishing the role assignments that reference shares.
 */
public interface SharesPublisher {
    /**
     * Publish deleted item to the permission service.
     */
    WaitForOffsets publishDeletedShare(final ItemId shareId, final ImmutableSet<Role> deletedMembers);

    /**
     * Publish new share to the permission service.
     */
    void publishNewShare(final ItemId shareId, final TenantId tenantId);

    /**
     * Publishes all existing shares to the permission service
     * <p>
     * This includes:
     * <ul>
     * <li>All share items</li>
     * <li>All role assignments referencing shares</li>
     * </ul>
     */
    void publishAllSharePermissions();

    /**
     * Publishes only the given members. An empty privilege marks a member whose access was
     * removed. The returned waiter comes from the role assignment publisher.
     */
    WaitForOffsets publishMemberPermissionChanges(final ItemId shareId,
            Map<Role, Optional<SharePrivilege>> changedMembers);
}
