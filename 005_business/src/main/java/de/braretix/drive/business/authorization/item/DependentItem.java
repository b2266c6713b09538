/*
 * Authorization item keyed by an ItemId that also carries an optional parent item id and a deleted
 * flag, both fixed at construction, and sends visitors to visitDependentItem.
 */
package de.braretix.drive.business.authorization.item;

import com.google.common.base.Optional;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DependentItem extends AuthorizationItem<ItemId> {

  private final Optional<ItemId> _parent;
  private final boolean _deleted;

  public DependentItem(final ItemId id, @Nullable final ItemBO item) {
    // A null item gives an absent parent and deleted false, so an item whose data was not found is
    // treated as live and without a parent.
    this(id, item != null ? item.getParent() : Optional.<ItemId> absent(),
        item != null && item.isDeleted());
  }

  public DependentItem(final ItemId id, final Optional<ItemId> parent,
      final boolean deleted) {
    super(id);
    _parent = parent;
    _deleted = deleted;
  }

  /**
   * Returns true if the item is deleted.
   */
  public boolean isDeleted() {
    return _deleted;
  }

  @Override
  public <R> R accept(final Visitor<R> visitor) {
    return visitor.visitDependentItem(this);
  }

  @Nonnull
  public Optional<ItemId> getParent() {
    return _parent;
  }
}
