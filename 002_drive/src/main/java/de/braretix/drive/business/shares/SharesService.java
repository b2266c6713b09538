/*
 * Contract for the share use cases: creating, editing, reading and deleting shares, looking up
 * their root folders, handling access requests and memberships, and managing which persons
 * subscribe to which shares. Many calls take an AuthorizationContext for the acting user; the two
 * getShareDetails overloads differ in whether one is given. Batch lookups take a set of item ids
 * and return maps keyed by those ids.
 */
package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface SharesService {
	ItemId createShare(
			AuthorizationContext authorizationContext,
			final PersonId personId,
			final String name,
			final Map<Role, SharePrivilege> memberPrivileges);

	ImmutableList<ItemBO> getShares(final AuthorizationContext authorizationContext);

	ImmutableMap<ItemId, DocumentId> getRootFolderIds(final Set<ItemId> itemIds);

	/**
	 * Wraps the single id in a one-element set and looks it up in the batch result; the result is
	 * null when the map has no entry for that id.
	 */
	default @Nullable DocumentId getRootFolderId(ItemId itemId) {
		return getRootFolderIds(ImmutableSet.of(itemId)).get(itemId);
	}

	ImmutableMap<ItemId, FolderVersionBO> getRootFolderVersions(final Set<ItemId> itemIds);

	/**
	 * Receives the new and previous member privileges plus the removed members, so the caller
	 * supplies both the old and the new state of the membership.
	 */
	void editShare(
			AuthorizationContext authorizationContext,
			ItemId shareId,
			final PersonId personId,
			final String name,
			final Map<Role, SharePrivilege> memberPrivileges,
			final Map<Role, SharePrivilege> previousMemberPrivileges,
			final Set<Role> removedMembers);

	ShareBO getShareDetails(ItemId shareId, AuthorizationContext authorizationContext);

	ItemBO getShare(ItemId shareId, AuthorizationContext authorizationContext);

	ShareBO getShareDetails(ItemId shareId);

	void deleteShare(ItemId shareId);

	void deleteAllShares(final TenantId tenantId);

	void requestAccess(final PersonId personId, final TenantId tenantId, final DocumentId documentId);

	ImmutableSet<AccessRequestBO> getPendingAccessRequestsForShare(
			ItemId shareId, AuthorizationContext authorizationContext);

	void rejectAccessRequests(
			final Set<Role> roles, final ItemId shareId, final AuthorizationContext authorizationContext);

	void removeMemberships(final Set<Role> roles);

	boolean isSubscribed(ItemId shareId, final AuthorizationContext authorizationContext);

	ImmutableSet<ItemBO> getSubscribedShares(final AuthorizationContext authorizationContext);

	void subscribeShare(ItemId shareId, final PersonId personId);

	void unsubscribeShare(ItemId shareId, final PersonId personId);

	void migrateAllUsersRole();
}
