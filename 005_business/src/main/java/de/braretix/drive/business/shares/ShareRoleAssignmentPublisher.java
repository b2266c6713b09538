package de.braretix.drive.business.shares;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * For each role, a present privilege gives an allowed value only for that privilege and an empty
 * value for every other privilege of the share. An empty Optional gives empty values for all of
 * them.
 */
@ParametersAreNonnullByDefault
public interface ShareRoleAssignmentPublisher {
	/**
	 * Publishes the share permission for a member of a share onto all corresponding item actions
	 * <p>
	 * There is one value for every possible action of a share item.
	 *
	 * @param shareId        id of the share
	 * @param changedMembers changed members identified by role mapped onto actions that will be allowed
	 *                       or entirely removed if action is empty
	 * @return Waiter for waiting for a kafka publish
	 */
	@Nonnull
	WaitForOffsets publishSharePermission(ItemId shareId, Map<Role, Optional<SharePrivilege>> changedMembers);

	/**
	 * Publishes the share permissions for all shares and its members onto all corresponding item actions
	 */
	void publishAllShareRoleAssignments();
}
