/*
 * Contract for publishing share privileges as role assignments, either for changed members of one
 * share, where an empty privilege removes all of them, or for every stored share permission.
 */
package de.braretix.drive.business.shares;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;

public interface ShareRoleAssignmentPublisher {
	WaitForOffsets publishSharePermission(
			ItemId shareId, final Map<Role, Optional<SharePrivilege>> changedMembers);

	void publishAllShareRoleAssignments();
}
