/*
 * Fans share events out to three publishers (user notifications, the permission service's item
 * list and its role assignments) plus a NotificationConnector for access requests. A deletion
 * notifies the removed persons, strips every removed role of all privileges and then deletes the
 * share item; a new share notifies its members and registers the item; privilege changes go
 * straight to role assignments. Only deletion and privilege changes return a waiter, and both
 * waiters come from the role-assignment publisher.
 */
package de.braretix.drive.business.shares.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.kafka.NotificationConnector;
import de.braretix.drive.business.shares.PermissionShareItemPublisher;
import de.braretix.drive.business.shares.ShareNotificationPublisher;
import de.braretix.drive.business.shares.ShareRoleAssignmentPublisher;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.business.shares.UpdateType;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@ParametersAreNonnullByDefault
@Service
public class SharesPublisherImpl implements SharesPublisher {
  private static final TenantId NULL_TENANT_ID = new TenantId(new UUID(0, 0));
  private static final Logger LOG = LoggerFactory.getLogger(SharesPublisherImpl.class);
  private final ShareNotificationPublisher _shareNotificationPublisher;
  private final PermissionShareItemPublisher _permissionShareItemPublisher;
  private final ShareRoleAssignmentPublisher _sharePermissionPublisher;

  /**
   * Field-injected rather than passed to the constructor, so Spring sets it only after
   * construction.
   */
  @Autowired
  private NotificationConnector _notificationConnector;

  @Autowired
  public SharesPublisherImpl(
      final ShareNotificationPublisher shareNotificationPublisher,
      final PermissionShareItemPublisher permissionShareItemPublisher,
      final ShareRoleAssignmentPublisher sharePermissionPublisher) {
    _shareNotificationPublisher = shareNotificationPublisher;
    _permissionShareItemPublisher = permissionShareItemPublisher;
    _sharePermissionPublisher = sharePermissionPublisher;
  }

  @Override
  public WaitForOffsets publishDeletedShare(
      final ItemId shareId,
      final ImmutableSet<Role> deletedMembers) {
    // Only profile roles whose string parses to a PersonId are notified; other roles and
    // unparsable strings are dropped here but still lose their privileges below.
    _shareNotificationPublisher.publishDeletedShare(
        shareId,
        deletedMembers.stream()
            .filter(Role::isProfileRole)
            .map(e -> PersonId.parse(e.asString()))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(ImmutableSet.toImmutableSet()));

    // Every deleted role is mapped to an empty privilege, which the role-assignment publisher
    // turns into deletes for all privileges; for example, two deleted roles give two entries and
    // two deletes per SharePrivilege value.
    final ImmutableMap.Builder<Role, Optional<SharePrivilege>> deletedMembersForNotification = ImmutableMap.builder();
    deletedMembers.forEach(role -> deletedMembersForNotification.put(role, Optional.empty()));

    // The waiter is taken before the share item is deleted, and only the role-assignment offsets
    // are returned; the item deletion gives nothing to wait on.
    final WaitForOffsets waiter = _sharePermissionPublisher.publishSharePermission(
        shareId, deletedMembersForNotification.build());
    _permissionShareItemPublisher.publishDeletedShare(shareId);
    return waiter;
  }

  @Override
  public void publishAccessRequest(
      final String requestor, final TenantId tenantId,
      final ImmutableSet<String> receiverIds, final ItemId shareId,
      final String shareName) {
    // An IllegalArgumentException from the connector is logged, not rethrown, so a failed
    // notification does not fail the caller; other exceptions still propagate.
    try {
      _notificationConnector.sendShareRequestNotification(
          tenantId, shareName, shareId, requestor, receiverIds);
    } catch (final IllegalArgumentException e) {
      LOG.error("Error sending notifications for share request (drive).", e);
    }
  }

  @Override
  public void publishMemberChanges(
      final ItemId shareId,
      final PersonId executor,
      final String name,
      final DocumentId rootFolderId,
      final ImmutableSet<PersonId> addedMembers,
      final ImmutableSet<PersonId> deletedMembers) {

    _shareNotificationPublisher.publishMemberChanges(
        shareId, executor, name, UpdateType.UPDATED_SHARE,
        rootFolderId,
        addedMembers, deletedMembers);
  }

  @Override
  public void publishNewShare(
      final ItemId shareId,
      final PersonId executor,
      final String name,
      final DocumentId rootFolderId,
      final ImmutableSet<PersonId> addedMembers) {

    // Reuses the member-change notification with NEW_SHARE and no deleted members, then registers
    // the share item with the permission service.
    _shareNotificationPublisher.publishMemberChanges(
        shareId, executor, name, UpdateType.NEW_SHARE,
        rootFolderId,
        addedMembers, ImmutableSet.of());
    _permissionShareItemPublisher.publishNewShare(shareId);
  }

  @Override
  public WaitForOffsets publishMemberPermissionChanges(
      final ItemId shareId,
      final Map<Role, Optional<SharePrivilege>> changedMembers) {
    // Returns the role-assignment publisher's waiter unchanged.
    return _sharePermissionPublisher.publishSharePermission(shareId, changedMembers);
  }

  @Override
  public void publishAllSharePermissions() {
    // Share items are republished before role assignments, and each phase is timed on its own in
    // the logged summary.
    final StopWatch watch = new StopWatch("Publish all share permissions to permission service");

    watch.start("Publish share items");
    _permissionShareItemPublisher.publishAllShares();
    watch.stop();

    watch.start("Publish all share role assignments");
    _sharePermissionPublisher.publishAllShareRoleAssignments();
    watch.stop();

    LOG.info(watch.prettyPrint());
  }
}
