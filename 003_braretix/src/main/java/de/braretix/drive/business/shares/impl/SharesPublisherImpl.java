/*
 * Combines two publishers so that share changes reach the permission service: one for share items
 * and one for share role assignments. Membership changes are expressed as a map from role to
 * optional privilege, with an empty Optional for a removed member. Deleting a share reuses that
 * form to remove every listed member before the item's deletion is sent. A full republish sends
 * items first, then role assignments, and times both phases.
 */
package de.braretix.drive.business.shares.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.shares.PermissionShareItemPublisher;
import de.braretix.drive.business.shares.ShareRoleAssignmentPublisher;
import de.braretix.drive.business.shares.SharesPublisher;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class SharesPublisherImpl implements SharesPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(SharesPublisherImpl.class);

    private final PermissionShareItemPublisher _permissionShareItemPublisher;

    private final ShareRoleAssignmentPublisher _sharePermissionPublisher;

    /**
     * Default constructor.
     */
    @Autowired
    public SharesPublisherImpl(final PermissionShareItemPublisher permissionShareItemPublisher,
            final ShareRoleAssignmentPublisher sharePermissionPublisher) {
        _permissionShareItemPublisher = permissionShareItemPublisher;
        _sharePermissionPublisher = sharePermissionPublisher;
    }

    @Override
    public WaitForOffsets publishDeletedShare(final ItemId shareId, final ImmutableSet<Role> deletedMembers) {
        // Each deleted member maps to Optional.empty, the removal form that
        // publishMemberPermissionChanges also accepts. The input is a set, so builder keys are
        // unique and build() cannot fail on duplicates. An empty set still sends an empty map.
        final var deletedMembersForNotification = ImmutableMap.<Role, Optional<SharePrivilege>>builder();
        deletedMembers.forEach(role -> deletedMembersForNotification.put(role, Optional.empty()));
        // Role removals are sent before the share item's deletion, and only the waiter for these
        // removals is returned, since the item deletion yields none.
        final var waiter = _sharePermissionPublisher.publishSharePermission(shareId, deletedMembersForNotification.build());
        _permissionShareItemPublisher.publishDeletedShare(shareId);
        return waiter;
    }

    @Override
    public void publishNewShare(final ItemId shareId, final TenantId tenantId) {
        _permissionShareItemPublisher.publishNewShare(shareId, tenantId);
    }

    @Override
    public WaitForOffsets publishMemberPermissionChanges(final ItemId shareId,
            final Map<Role, Optional<SharePrivilege>> changedMembers) {
        return _sharePermissionPublisher.publishSharePermission(shareId, changedMembers);
    }

    @Override
    public void publishAllSharePermissions() {
        final var watch = new StopWatch("Publish all share permissions to permission service");
        // StopWatch allows only one running task, so each start is paired with a stop before the
        // next one. The logged table then lists both phases with their times.
        watch.start("Publish share items");
        _permissionShareItemPublisher.publishAllShares();
        watch.stop();
        watch.start("Publish all share role assignments");
        _sharePermissionPublisher.publishAllShareRoleAssignments();
        watch.stop();
        LOG.info(watch.prettyPrint());
    }
}
