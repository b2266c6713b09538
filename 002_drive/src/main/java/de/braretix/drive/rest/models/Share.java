/*
 * Describes a share. The wrapped Item supplies the id and name through ItemMixin, and the share
 * adds its root folder, the last change time and author, and a subscribed flag.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.document.model.DocumentId;

import java.time.Instant;

import org.jspecify.annotations.Nullable;

public class Share implements ItemMixin {

  private final Item _item;
  private final DocumentId _rootFolderId;
  private final Instant _lastModifiedAt;
  private final Person _lastModifiedBy;
  private final boolean _subscribed;

  public Share(
      final Item item,
      final DocumentId rootFolderId,
      final Instant lastModifiedAt,
      final Person lastModifiedBy,
      final boolean subscribed) {
    _item = item;
    _rootFolderId = rootFolderId;
    _lastModifiedAt = lastModifiedAt;
    _lastModifiedBy = lastModifiedBy;
    _subscribed = subscribed;
  }

  public DocumentId getRootFolderId() {
    return _rootFolderId;
  }

  @Override
  public Item getItem() {
    return _item;
  }

  /**
   * Returns the same value as the ItemMixin default, read from the wrapped item.
   */
  @Override
  public @Nullable String getName() {
    return getItem().getName();
  }

  public boolean isSubscribed() {
    return _subscribed;
  }

  public Instant getLastModifiedAt() {
    return _lastModifiedAt;
  }

  public Person getLastModifiedBy() {
    return _lastModifiedBy;
  }
}
