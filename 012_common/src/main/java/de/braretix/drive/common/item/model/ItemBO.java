/*
 * Holds an immutable item: id, name, deletion flag and an optional tenant. Equality and hashing
 * use all four fields, so an item and its deleted copy are different values. toString prints only
 * id, name and tenant.
 */
package de.braretix.drive.common.item.model;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.tenant.model.TenantId;

import java.util.Objects;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class ItemBO {
    private final ItemId _id;
    private final String _name;
    private final boolean _deleted;
    private final TenantId _tenantId;

    /**
     * Only tenantId may be null. Nothing is validated.
     */
    public ItemBO(ItemId id, String name, boolean deleted, @Nullable TenantId tenantId) {
        _id = id;
        _name = name;
        _deleted = deleted;
        _tenantId = tenantId;
    }

    @Nonnull
    public ItemId getId() {
        return _id;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    public boolean isDeleted() {
        return _deleted;
    }

    @CheckForNull
    public TenantId getTenantId() {
        return _tenantId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison: an instance of a subclass never equals a plain ItemBO, even when
        // all fields match.
        if (o == null || getClass() != o.getClass()) return false;
        ItemBO itemBO = (ItemBO) o;
        return _deleted == itemBO._deleted
                && _id.equals(itemBO._id)
                && _name.equals(itemBO._name)
                // tenant ids must match, a missing tenant id matches only a missing one
                && Objects.equals(_tenantId, itemBO._tenantId);
    }

    /**
     * Uses the same four fields as equals, and Objects.hash accepts the null tenant.
     */
    @Override
    public int hashCode() {
        return Objects.hash(_id, _name, _deleted, _tenantId);
    }

    /**
     * _deleted is left out, so two unequal items that differ only in deletion print identically.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", _id)
                .add("name", _name)
                .add("tenantId", _tenantId)
                .toString();
    }
}
