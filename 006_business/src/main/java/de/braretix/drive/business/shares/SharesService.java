/*
 * Defines the business operations on shares: creating, listing, editing and deleting them,
 * resolving their root folders, handling access requests, and per-person subscriptions. Most
 * operations take an AuthorizationContext or SearchAuthorizationContext that scopes them to the
 * caller. The one-argument getShareDetails is documented as skipping that check, so callers must
 * authorize first. Parameters are treated as non-null, and collection results are immutable Guava
 * types.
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
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SharesService
{
  /**
   * Returns the id of the new share, never null; the map gives each role its starting privilege.
   */
  @Nonnull
  ItemId createShare(
      AuthorizationContext authorizationContext,
      PersonId creatorAdmin,
      String shareName,
      Map<Role, SharePrivilege> initialAclPrivileges);

  @Nonnull
  ImmutableList<ItemBO> getShares(SearchAuthorizationContext authorizationContext);

  /**
   * Resolves share ids to the document ids of their root folders, as an immutable map.
   */
  @Nonnull
  ImmutableMap<ItemId, DocumentId> getRootFolderIds(Set<ItemId> shareIds);

  /**
   * Privileges to change and privileges to remove come in separate maps, and roles whose central
   * membership changed are passed on their own.
   */
  void editShare(
      AuthorizationContext authorizationContext,
      ItemId regardingShare,
      PersonId performingPerson,
      String newName,
      Map<Role, SharePrivilege> toBeUpdatedPrivileges,
      Map<Role, SharePrivilege> toBeDeletedPrivileges,
      Set<Role> centralMembershipChangedRoles);

  @Nonnull
  ShareBO getShareDetails(ItemId shareId, AuthorizationContext authorizationContext);

/**
 * Get Share Details without checking Authorization context
 * (returns ShareBO even if user does not have access to the share)
 *
 * If you use this method, the authorization has already been checked.
 */
  @Nonnull
  ShareBO getShareDetails(ItemId shareId);

  void deleteShare(ItemId shareId, PersonId performingPersonId);

  void requestAccess(PersonId requestingPerson, DocumentId documentId);

  @Nonnull
  ImmutableSet<AccessRequestBO> getPendingAccessRequestsForShare(
      ItemId shareId,
      AuthorizationContext authorizationContext);

  void rejectAccessRequests(
      Set<Role> roleIds,
      ItemId performingPerson,
      AuthorizationContext authorizationContext);

  /**
   * Takes only role ids, with no authorization context or acting person.
   */
  void removeMemberships(Set<Role> roleIds);

  @Nonnull
  ImmutableSet<ItemBO> getSubscribedShares(PersonId subscribingPerson);

  void subscribeShare(ItemId shareId, PersonId subscribingPerson);

  void unsubscribeShare(ItemId shareId, PersonId unsubscribingPerson);
}
