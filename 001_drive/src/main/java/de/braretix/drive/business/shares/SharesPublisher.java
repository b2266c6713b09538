/*
 * Declares how share changes leave this service: deletions, new shares, member changes, access
 * requests and privilege changes are handed on to other services, and a full republish of all
 * share permissions is offered. The two methods that return a WaitForOffsets let the caller wait
 * on the offsets of what was published, while the other methods give nothing back to wait on.
 */
package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * publishes information about shares to other services
 */
@ParametersAreNonnullByDefault
public interface SharesPublisher {
  /**
   * returns a waiter for the offsets of the published deletion
   */
  @Nonnull
  WaitForOffsets publishDeletedShare(
      final ItemId shareId,
      final ImmutableSet<Role> deletedMembers);

  /**
   * Carries the requesting user, the tenant, the ids of the people to be told and the share's id
   * and name, so the receivers are chosen by the caller.
   */
  void publishAccessRequest(
      final String requestor,
      final TenantId tenantId,
      final ImmutableSet<String> receiverIds,
      final ItemId shareId,
      final String shareName);

  /**
   * Takes both the added and the deleted persons of one edit, so a single call reports a whole
   * membership change of an existing share.
   */
  void publishMemberChanges(
      final ItemId shareId,
      final PersonId executor,
      final String name,
      final DocumentId rootFolderId,
      final ImmutableSet<PersonId> addedMembers,
      final ImmutableSet<PersonId> deletedMembers);

  /**
   * Only added members are passed, as a new share has nobody to remove yet.
   */
  void publishNewShare(
      final ItemId shareId,
      final PersonId executor,
      final String name,
      final DocumentId rootFolderId,
      final ImmutableSet<PersonId> addedMembers);

  /**
   * Takes no arguments and covers every share rather than a single change.
   */
  void publishAllSharePermissions();

  /**
   * returns a waiter for the offsets of the published permission changes
   */
  @Nonnull
  WaitForOffsets publishMemberPermissionChanges(
      final ItemId shareId,
      final Map<Role, Optional<SharePrivilege>> changedMembers);
}
