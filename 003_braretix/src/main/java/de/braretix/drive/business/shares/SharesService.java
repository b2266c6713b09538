/*
 * Declares the share operations the business layer offers: creating, listing, editing and deleting
 * shares, looking up their root folders, handling access requests and memberships, subscriptions,
 * and a role migration. Most calls take an AuthorizationContext along with the ids they act on,
 * and getShareDetails exists both with and without one. Only getRootFolderId has a body here. It
 * routes a single lookup through the batch getRootFolderIds, so implementers supply only the
 * set-based version.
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

    ItemId createShare(AuthorizationContext authorizationContext, PersonId creator, String displayName,
            Map<Role, SharePrivilege> members);

    ImmutableList<ItemBO> getShares(AuthorizationContext authorizationContext);

    ImmutableMap<ItemId, DocumentId> getRootFolderIds(Set<ItemId> shareItemIds);

    /**
     * Wraps the one id in a set, asks the batch lookup, then reads that id back out.
     * ImmutableMap.get returns null for an absent key, so a share that the batch result omits
     * yields null, which the Nullable return allows.
     */
    default @Nullable DocumentId getRootFolderId(ItemId shareItemId) {
        return getRootFolderIds(ImmutableSet.of(shareItemId)).get(shareItemId);
    }

    ImmutableMap<ItemId, FolderVersionBO> getRootFolderVersions(Set<ItemId> shareItemIds);

    void editShare(AuthorizationContext authorizationContext, ItemId shareItemId, PersonId editor, String name,
            Map<Role, SharePrivilege> addedMembers, Map<Role, SharePrivilege> changedMembers,
            Set<Role> deletedMembers);

    ShareBO getShareDetails(final ItemId shareItemId, AuthorizationContext authorizationContext);

    ItemBO getShare(ItemId itemId, AuthorizationContext authorizationContext);

    ShareBO getShareDetails(ItemId shareItemId);

    void deleteShare(ItemId shareItemId);

    void deleteAllShares(TenantId tenantId);

    /**
     * Create an access request to join a share the user is not currently a member
     * of.
     */
    void requestAccess(PersonId requestingPersonId, TenantId tenantId, DocumentId rootFolderId);

    /**
     * Access requests are read and rejected per share item id, while requestAccess locates the
     * share by its root folder's DocumentId instead.
     */
    ImmutableSet<AccessRequestBO> getPendingAccessRequestsForShare(ItemId shareItemId,
            AuthorizationContext authorizationContext);

    void rejectAccessRequests(Set<Role> rejectedPersons, ItemId shareItemId, AuthorizationContext authorizationContext);

    void removeMemberships(Set<Role> memberships);

    boolean isSubscribed(ItemId shareId, AuthorizationContext authorizationContext);

    ImmutableSet<ItemBO> getSubscribedShares(AuthorizationContext authorizationContext);

    void subscribeShare(ItemId shareId, PersonId currentAuthenticatedPersonId);

    void unsubscribeShare(ItemId shareId, PersonId currentAuthenticatedPersonId);

    void migrateAllUsersRole();
}
