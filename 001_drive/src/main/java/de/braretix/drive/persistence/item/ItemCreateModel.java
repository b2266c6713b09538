/*
 * Immutable carrier for the fields that ItemMapper.updateItem writes into an item row. That SQL
 * reads the underscore-prefixed fields by name, so renaming a field breaks the statement. The name
 * is truncated on construction, and equalTo compares all five fields.
 */
package de.braretix.drive.persistence.item;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.Arrays;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ItemCreateModel {
  /**
   * A name longer than this is truncated: it keeps its first 250 characters plus "...", giving 253
   * characters in all.
   */
  static final int NAME_MAX_LENGTH = 250;

  final ItemId _itemId;

  final String _name;

  final ItemId _parentId;

  final boolean _newVersionPublic;

  @CheckForNull final TenantId _tenantId;

  public ItemCreateModel(final ItemId id, final String name, @Nullable final TenantId tenantId) {
    // Shorthand for a root item, with no parent and new versions public.
    this(id, name, null, true, tenantId);
  }

  public ItemCreateModel(final ItemId id, final String name, @Nullable final ItemId parentId, final boolean newVersionPublic, @Nullable final TenantId tenantId) {
    _itemId = id;
    _name = limitNameLength(name);
    _parentId = parentId;
    _newVersionPublic = newVersionPublic;
    _tenantId = tenantId;
  }

  @Nonnull
  private String limitNameLength(final String name) {
    // A null name throws here, because length() is called on it.
    if (name.length() > NAME_MAX_LENGTH) {
      return name.substring(0, NAME_MAX_LENGTH) + "...";
    }
    return name;
  }

  @Nonnull
  private Object[] equalsToFields() {
    return new Object[] {
      _itemId, _name, _parentId, _newVersionPublic, _tenantId
    };
  }

  /**
   * Compares the five fields with Arrays.equals, so two null parents or tenants count as equal.
   * equals and hashCode are not overridden.
   */
  public boolean equalTo(final ItemCreateModel itemCreateModel) {
    return Arrays.equals(this.equalsToFields(), itemCreateModel.equalsToFields());
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("itemId", _itemId)
        .add("name", _name)
        .add("parentId", _parentId)
        .add("newVersionPublic", _newVersionPublic)
        .add("tenantId", _tenantId)
        .toString();
  }
}
