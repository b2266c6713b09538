/*
 * Mirrors shares as items of the permission service through a PermissionItemProducer. Single new
 * or deleted shares are sent one at a time, and a full republish walks every share through
 * ItemReadService. Deleted shares go out as deletions, live ones as items with their parent id, if
 * any, and an empty array as the last argument.
 */
package de.braretix.drive.business.shares.impl;

import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.shares.PermissionShareItemPublisher;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.permission.client.kafka.PermissionItemProducer;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class PermissionShareItemPublisherImpl implements PermissionShareItemPublisher {
  private final ItemReadService _itemReadService;
  private final PermissionItemProducer _permissionItemProducer;

  @Autowired
  public PermissionShareItemPublisherImpl(
      final ItemReadService itemReadService,
      final PermissionItemProducer permissionItemProducer) {
    _itemReadService = itemReadService;
    _permissionItemProducer = permissionItemProducer;
  }

  @Override
  public void publishAllShares() {
    // The republish is tagged with the SHARE item type and gets a callback that publishes each
    // share the reader visits.
    _permissionItemProducer.republish(
        ItemType.SHARE.name(),
        () -> _itemReadService.forAllShares(this::publishShare));
  }

  private void publishShare(final ItemBO itemBO) {
    if (itemBO.isDeleted()) {
      _permissionItemProducer.publishDeletedItem(itemBO.getId().getId());
    } else {
      // The Guava Optional parent is turned into a java.util Optional and reduced to its raw id,
      // so a share without a parent is published with an empty parent.
      _permissionItemProducer.publishItem(
          itemBO.getId().getId(),
          itemBO.getParent().toJavaUtil()
              .map(AbstractId::getId),
          new String[0]);
    }
  }

  @Override
  public void publishDeletedShare(final ItemId shareId) {
    _permissionItemProducer.publishDeletedItem(shareId.getId());
  }

  @Override
  public void publishNewShare(final ItemId shareId) {
    // A new share is published with no parent, unlike the republish path, which passes the stored
    // parent.
    _permissionItemProducer.publishItem(
        shareId.getId(),
        Optional.empty(),
        new String[0]);
  }
}
