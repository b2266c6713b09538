package de.braretix.drive.business.shares;

import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Keeps the permission service's list of share items in step; the role assignments on those items
 * are published separately.
 */
@ParametersAreNonnullByDefault
public interface PermissionShareItemPublisher {
	/**
	 * Publishes the share item metadata for all shares to the permission service
	 */
	void publishAllShares();

	/**
	 * Publishes information about the deletion of a share to the permission service
	 *
	 * @param shareId id of the share
	 */
	void publishDeletedShare(ItemId shareId);

	/**
	 * Publishes information about a newly created share to the permission service
	 *
	 * @param shareId id of the share
	 */
	void publishNewShare(ItemId shareId);
}
