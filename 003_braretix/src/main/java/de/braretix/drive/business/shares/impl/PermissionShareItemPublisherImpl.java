/*
 * Sends share items to the permission service through PermissionItemProducer, using the item's raw
 * id and its tenant as a permission role string. A full resend runs inside the producer's
 * republish call for the SHARE type and walks every share from ItemReadService. Single creations
 * and deletions are sent directly.
 */
package de.braretix.drive.business.shares.impl;

import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.shares.PermissionShareItemPublisher;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.permission.client.kafka.PermissionItemProducer;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermissionShareItemPublisherImpl implements PermissionShareItemPublisher {

    private final ItemReadService _itemReadService;

    private final PermissionItemProducer _permissionItemProducer;

    /**
     * Default constructor.
     */
    @Autowired
    public PermissionShareItemPublisherImpl(final ItemReadService itemReadService,
            final PermissionItemProducer permissionItemProducer) {
        _itemReadService = itemReadService;
        _permissionItemProducer = permissionItemProducer;
    }

    @Override
    public void publishAllShares() {
        // The lambda is handed to republish rather than run here, so the walk over all shares
        // happens within whatever republish does around it.
        _permissionItemProducer.republish(ItemType.SHARE.name(),
                () -> _itemReadService.forAllShares(this::publishShare));
    }

    /**
     * Deleted shares in the walk are sent as deletions. Live ones carry their tenant role, or an
     * empty Optional when the item has no tenant.
     */
    private void publishShare(final ItemBO itemBO) {
        if (itemBO.isDeleted()) {
            _permissionItemProducer.publishDeletedItem(itemBO.getId().getId());
        } else {
            _permissionItemProducer.publishItem(itemBO.getId().getId(), //
                    Optional.ofNullable(itemBO.getTenantId()) //
                            .map(tenantId -> tenantId.asPermissionRole().asString()));
        }
    }

    @Override
    public void publishDeletedShare(final ItemId shareId) {
        _permissionItemProducer.publishDeletedItem(shareId.getId());
    }

    @Override
    public void publishNewShare(final ItemId shareId, final TenantId tenantId) {
        // tenantId must be non-null here because it is dereferenced directly, whereas the bulk
        // path accepts items without a tenant.
        _permissionItemProducer.publishItem(shareId.getId(), Optional.of(tenantId.asPermissionRole().asString()));
    }
}
