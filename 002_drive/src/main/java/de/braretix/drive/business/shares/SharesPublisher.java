/*
 * Contract that combines share item publishing with role-assignment publishing for share members.
 */
package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;

public interface SharesPublisher {
	/**
	 * Publishes the removal of every privilege for the given members and the share's deletion,
	 * returning the WaitForOffsets for the role-assignment messages.
	 */
	WaitForOffsets publishDeletedShare(ItemId shareId, ImmutableSet<Role> deletedMembers);

	void publishShare(ItemId shareId, TenantId tenantId);

	void publishAllSharePermissions();

	WaitForOffsets publishMemberPermissionChanges(
			ItemId shareId, final Map<Role, Optional<SharePrivilege>> changedMembers);
}
