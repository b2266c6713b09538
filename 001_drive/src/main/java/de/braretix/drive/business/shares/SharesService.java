/*
 * Declares the share operations of the business layer: creating, editing, reading and deleting
 * shares, handling access requests and subscriptions, and a migration of the all-users role. Some
 * calls take an AuthorizationContext or a SearchAuthorizationContext, while others, such as
 * deleteShare, deleteAllShares, removeMemberships and the subscription methods, work on ids alone.
 */
package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.search.SearchAuthorizationContext;
import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SharesService {
  /**
   * Returns the id of the new share; the privileges map gives each role one SharePrivilege on it.
   */
  @Nonnull
  ItemId createShare(
      AuthorizationContext authorizationContext,
      final PersonId executor,
      String name,
      Map<Role, SharePrivilege> privileges);

  @Nonnull
  ImmutableList<ItemBO> getShares(SearchAuthorizationContext searchContext);

  /**
   * Looks up root folders for a batch of shares at once and returns them keyed by share id.
   */
  @Nonnull
  ImmutableMap<ItemId, DocumentId> getRootFolderIds(Set<ItemId> shareIds);

  /**
   * Takes the privileges before and after the edit plus the roles removed entirely, so changed,
   * added and deleted members can be told apart.
   */
  void editShare(
      AuthorizationContext authorizationContext,
      ItemId shareId,
      final PersonId executor,
      String name,
      Map<Role, SharePrivilege> oldPrivileges,
      Map<Role, SharePrivilege> newPrivileges,
      Set<Role> deletedRoles);

  @Nonnull
  ShareBO getShareDetails(ItemId shareId, AuthorizationContext authorizationContext);

  /**
   * Same lookup as the method above, but without an AuthorizationContext.
   */
  @Nonnull
  ShareBO getShareDetails(ItemId shareId);

  void deleteShare(ItemId shareId);

  void deleteAllShares(TenantId tenantId);

  /**
   * The request names a document id together with the person and tenant, not a share id.
   */
  void requestAccess(PersonId personId, TenantId tenantId, DocumentId documentId);

  @Nonnull
  ImmutableSet<AccessRequestBO> getPendingAccessRequestsForShare(ItemId itemId, AuthorizationContext authorizationContext);

  /**
   * Rejects the pending requests of the given roles on one share.
   */
  void rejectAccessRequests(Set<Role> requestedRoles, ItemId shareId, AuthorizationContext authorizationContext);

  void removeMemberships(Set<Role> deletedRoles);

  @Nonnull
  ImmutableSet<ItemBO> getSubscribedShares(AuthorizationContext authorizationContext);

  void subscribeShare(ItemId shareId, PersonId personId);

  void unsubscribeShare(ItemId shareId, PersonId personId);

  void migrateAllUsersRole();
}
