/*
 * Turns share memberships into role assignments on per-privilege item roles, one item role for
 * each share and privilege name pair. A single change is published for every privilege, granting
 * only the matching one to the role. The full republish rebuilds the assignments from every stored
 * share permission. Both paths build the item role the same way, so the names must stay
 * consistent.
 */
package de.braretix.drive.business.shares.impl;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.shares.ShareRoleAssignmentPublisher;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;
import de.braretix.permission.client.kafka.SingleRoleAssignmentProducer;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.stream.EntryStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ShareRoleAssignmentPublisherImpl implements ShareRoleAssignmentPublisher {
	private final SingleRoleAssignmentProducer _producer;
	private final SharePermissionDAO _sharePermissionDAO;

	@Autowired
	public ShareRoleAssignmentPublisherImpl(final SingleRoleAssignmentProducer producer,
			final SharePermissionDAO sharePermissionDAO) {
		_producer = producer;
		_sharePermissionDAO = sharePermissionDAO;
	}

	@Override
	public WaitForOffsets publishSharePermission(final ItemId shareId,
			final Map<Role, Optional<SharePrivilege>> changedMembers) {
		// Combines the waiters from every changed role into one. Each role's waiter in turn covers
		// one publish per privilege.
		return new WaitForOffsets(EntryStream.from(changedMembers)
				.map((role, staticAction) -> publishSharePermission(shareId, role, staticAction)));
	}

	@Nonnull
	private WaitForOffsets publishSharePermission(final ItemId shareId, final Role role,
			final Optional<SharePrivilege> privilege) {
		return new WaitForOffsets(Stream.of(SharePrivilege.values())
				.map(action -> {
					// Optional.map turns the null from apply into an empty Optional. As a result,
					// only the action equal to the given privilege gets Optional.of(TRUE). Every
					// other action, and every action when the privilege is empty, gets an empty
					// value. For example, a role given privilege P gets TRUE on P's item role and
					// empty on all the others.
					final Optional<Boolean> allowed = privilege.map(new Function<SharePrivilege, Boolean>() {
						@Override
						@SuppressFBWarnings(
								value = "NP_BOOLEAN_RETURN_NULL",
								justification = "Publishes information for Kafka. Null erases entries from Kafka."
						)
						public Boolean apply(final SharePrivilege sharePrivilege) {
							return action.equals(sharePrivilege) ? Boolean.TRUE : null;
						}
					});
					// The item role takes the privilege name as its action and the share id as its
					// item.
					final Role itemRole = Role.itemRole(
							action.name(),
							shareId.getId()
					);
					return _producer.publishRoleReplacement(itemRole, role, allowed);
				}));
	}

	@Override
	public void publishAllShareRoleAssignments() {
		// The republish covers every privilege name for the SHARE item type. For each stored
		// permission, the callback adds that permission's role to its item role.
		_producer.republishForItemRoles(
				ItemType.SHARE.name(),
				Stream.of(SharePrivilege.values()).map(Enum::name).collect(ImmutableSet.toImmutableSet()),
				() -> _sharePermissionDAO.forEach(permission -> {
					final Role itemRole = Role.itemRole(permission.getPrivilege().name(),
							permission.getShareId().getId());
					_producer.addRoleReplacement(itemRole, permission.getRole());
				})
		);
	}
}
