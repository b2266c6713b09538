/*
 * Checks share permissions, share subscriptions and access requests in the persistence layer. The
 * first test grants the owner MANAGER and a tenant role READER on a share. It reads them back by
 * share and by role, moves the tenant grant onto a user group role, subscribes and unsubscribes a
 * member, and finally deletes the share. The second test files two access requests on one share
 * and removes the one whose user is now permitted. Each test draws a random share id, so rows from
 * other tests never match its queries.
 */
package de.braretix.drive.persistence.sharepermission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableTable;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.accessrequest.AccessRequestDAO;
import de.braretix.drive.persistence.sharesubscription.ShareSubscriptionDAO;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ShareDAOTest extends PersistenceTest {

	/**
	 * A second person used next to the inherited OWNER, as subscriber and as requester.
	 */
	private static final PersonId MEMBER = new PersonId(815);

	@Autowired
	private SharePermissionDAO _sharePermissionDAO;
	@Autowired
	private ShareSubscriptionDAO _shareSubscriptionDAO;
	@Autowired
	private AccessRequestDAO _accessRequestDAO;

	@Test
	void keepsPermissionsAndSubscriptionsOfShares() {
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		final TenantId tenant = TenantId.random();
		final Role owner = OWNER.asPermissionRole();
		// Each call passes a one-cell table of share, role and privilege. Two calls add two rows,
		// since the next assertion sees both.
		_sharePermissionDAO.setPermission(ImmutableTable.of(share, owner, SharePrivilege.MANAGER));
		_sharePermissionDAO.setPermission(ImmutableTable.of(share, tenant.asPermissionRole(), SharePrivilege.READER));

		assertEquals(Map.of(owner, SharePrivilege.MANAGER, tenant.asPermissionRole(), SharePrivilege.READER),
			_sharePermissionDAO.getPermissions(Set.of(share)).row(share));
		assertEquals(Set.of(share), _sharePermissionDAO.getSharesAccessibleBy(Set.of(owner)).get(owner));
		// The tenant is listed because it now holds a grant through its role.
		assertTrue(_sharePermissionDAO.getAllTenantRoles().contains(tenant));

		// the tenant role becomes the role of the tenant's all-users group
		final Role allUsers = new UserGroupId(UUID.randomUUID()).asPermissionRole();
		// After the migration the READER grant sits on the group role and the owner's MANAGER
		// grant is unchanged.
		_sharePermissionDAO.migrateTenantRole(tenant.asPermissionRole(), allUsers);
		assertEquals(Map.of(owner, SharePrivilege.MANAGER, allUsers, SharePrivilege.READER),
			_sharePermissionDAO.getPermissions(Set.of(share)).row(share));

		_shareSubscriptionDAO.subscribe(share, MEMBER);
		// subscription returns the share while the person is subscribed, and null once
		// unsubscribed, as checked below.
		assertEquals(share, _shareSubscriptionDAO.subscription(MEMBER, share));
		assertEquals(Set.of(share), _shareSubscriptionDAO.subscriptions(MEMBER));
		// Unsubscribing takes a set of persons, so several members can be removed from one share
		// in one call.
		_shareSubscriptionDAO.unsubscribe(share, Set.of(MEMBER));
		assertNull(_shareSubscriptionDAO.subscription(MEMBER, share));

		_sharePermissionDAO.deleteShares(Set.of(share));
		// Deleting the share leaves no permission rows for it.
		assertTrue(_sharePermissionDAO.getPermissions(Set.of(share)).isEmpty());
	}

	@Test
	void keepsPendingAccessRequests() {
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		// Requests from two people on the same share. The per-user query below returns only
		// MEMBER's one.
		_accessRequestDAO.createNewAccessRequest(MEMBER, share);
		_accessRequestDAO.createNewAccessRequest(OWNER, share);
		assertEquals(Set.of(new AccessRequestBO(MEMBER, share), new AccessRequestBO(OWNER, share)),
			_accessRequestDAO.getPendingRequestsForShare(share));
		assertEquals(Set.of(new AccessRequestBO(MEMBER, share)), _accessRequestDAO.getPendingRequestsForUser(MEMBER));

		// Only the requests of the named users on this share are removed, so OWNER's request is
		// still pending.
		_accessRequestDAO.deletePendingRequestsForPermittedUsers(Set.of(MEMBER), share);
		assertEquals(Set.of(new AccessRequestBO(OWNER, share)), _accessRequestDAO.getPendingRequestsForShare(share));
	}
}
