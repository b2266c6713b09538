/*
 * Turns members' share privileges into role replacements on per-share item roles, one item role
 * per privilege name and share id, and sends them through the single role assignment producer.
 * Changed members are handled one by one, and the results of the producer calls are gathered into
 * a WaitForOffsets.
 */
package de.braretix.drive.business.shares.impl;

import de.braretix.drive.business.shares.ShareRoleAssignmentPublisher;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;
import de.braretix.permission.client.kafka.SingleRoleAssignmentProducer;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShareRoleAssignmentPublisherImpl implements ShareRoleAssignmentPublisher {
	private final SingleRoleAssignmentProducer _producer;
	private final SharePermissionDAO _sharePermissionDAO;

	@Autowired
	public ShareRoleAssignmentPublisherImpl(
			final SingleRoleAssignmentProducer producer, final SharePermissionDAO sharePermissionDAO) {
		_producer = producer;
		_sharePermissionDAO = sharePermissionDAO;
	}

	@Override
	public WaitForOffsets publishSharePermission(
			ItemId shareId, final Map<Role, Optional<SharePrivilege>> changedMembers) {
		// Each map entry goes through the private overload, and their results are combined into
		// one WaitForOffsets.
		return new WaitForOffsets(EntryStream.from(changedMembers)
				.map((role, staticAction) -> publishSharePermission(shareId, role, staticAction)));
	}

	private WaitForOffsets publishSharePermission(
			final ItemId shareId, final Role role, final Optional<SharePrivilege> privilege) {
		return new WaitForOffsets(Stream.of(SharePrivilege.values()).map(action -> {
			// Every privilege value is visited. The role's replacement is added only for the
			// chosen privilege and deleted for all others, so a member moved to another privilege
			// loses the old one. With an empty Optional every replacement is deleted, which is one
			// producer call per privilege value.
			final boolean addReplacement = privilege.map(action::equals).orElse(false);
			if (addReplacement) {
				return _producer.addRoleReplacement(
						Role.itemRole(action.name(), shareId.getId()), role);
			}
			return _producer.deleteRoleReplacement(
					Role.itemRole(action.name(), shareId.getId()), role);
		}));
	}

	@Override
	public void publishAllShareRoleAssignments() {
		// The full republish only adds replacements, one for each stored share permission, inside
		// the producer's republish for the share item type.
		_producer.republishForAllItemRoles(
				ItemType.SHARE.name(),
				() -> _sharePermissionDAO.forEach(permission -> {
					final Role itemRole =
							Role.itemRole(permission.getPrivilege().name(), permission.getShareId().getId());
					_producer.addRoleReplacement(itemRole, permission.getRole());
				}));
	}
}
