package de.braretix.drive.business.shares;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;

/**
 * Publishes the share items themselves to the permission service. Role assignments on shares are
 * published separately.
 */
public interface PermissionShareItemPublisher {

    /**
     * Publish all items representing shares to the permission service.
     */
    void publishAllShares();

    /**
     * Publish a deleted share item to the permission service.
     */
    void publishDeletedShare(final ItemId shareId);

    /**
     * Publish a new share to the permission service.
     */
    void publishNewShare(final ItemId shareId, final TenantId tenantId);
}
