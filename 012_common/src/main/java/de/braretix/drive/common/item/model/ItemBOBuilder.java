/*
 * Builds ItemBO instances for tests with defaults: the name is the id's string form, the item is
 * not deleted and there is no tenant. Setters change single fields and return the builder for
 * chaining, and build can be called repeatedly.
 */
package de.braretix.drive.common.item.model;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.tenant.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@VisibleForTesting
public class ItemBOBuilder {
    private final ItemId _itemId;
    private String _name;
    private boolean _deleted = false;
    /**
     * Stays null unless setTenantId is called, which yields an item with no tenant.
     */
    private TenantId _tenantId;

    /**
     * The name defaults to itemId.toString(), so an item built with only an id gets a non-null
     * name.
     */
    public ItemBOBuilder(ItemId itemId) {
        _itemId = itemId;
        _name = itemId.toString();
    }

    @Nonnull
    public ItemBOBuilder setName(String name) {
        _name = name;
        return this;
    }

    @Nonnull
    public ItemBOBuilder setDeleted(boolean deleted) {
        _deleted = deleted;
        return this;
    }

    @Nonnull
    public ItemBOBuilder setTenantId(TenantId tenantId) {
        _tenantId = tenantId;
        return this;
    }

    @Nonnull
    public ItemBO build() {
        return new ItemBO(_itemId, _name, _deleted, _tenantId);
    }
}
