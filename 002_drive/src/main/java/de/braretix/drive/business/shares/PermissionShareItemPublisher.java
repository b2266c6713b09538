/*
 * Contract for publishing share items to the permission service: all at once, one share, or a
 * deleted share.
 */
package de.braretix.drive.business.shares;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;

public interface PermissionShareItemPublisher {
	void publishAllShares();

	void publishDeletedShare(ItemId shareId);

	void publishShare(ItemId shareId, TenantId tenantId);
}
