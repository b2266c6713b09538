/*
 * Fluent builder for ItemBO, exposed for tests. Each setter overwrites one field and returns the
 * same builder. build creates a new ItemBO from the current fields, so one builder can produce
 * several items. Defaults are: name taken from the id's string form, no parent, not deleted, new
 * versions public, and no tenant.
 */
package de.braretix.drive.common.item.model;

import com.google.common.annotations.VisibleForTesting;

import de.braretix.drive.common.tenant.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
@VisibleForTesting
public class ItemBOBuilder {
	private final ItemId _itemId;
	private String _name;
	private ItemId _parentId = null;
	private boolean _deleted = false;
	private boolean _newVersionPublic = true;
	private TenantId _tenantId = null;

	public ItemBOBuilder(ItemId itemId) {
		_itemId = itemId;
		// Gives a non-null default name, since ItemBO expects one.
		_name = itemId.toString();
	}

	@Nonnull
	public ItemBOBuilder setName(String name) {
		_name = name;
		return this;
	}

	@Nonnull
	public ItemBOBuilder setParent(@Nullable ItemId parentId) {
		_parentId = parentId;
		return this;
	}

	@Nonnull
	public ItemBOBuilder setDeleted(boolean deleted) {
		_deleted = deleted;
		return this;
	}

	@Nonnull
	public ItemBOBuilder setNewVersionPublic(boolean newVersionPublic) {
		_newVersionPublic = newVersionPublic;
		return this;
	}

	@Nonnull
	public ItemBOBuilder setTenantId(TenantId tenantId) {
		_tenantId = tenantId;
		return this;
	}

	@Nonnull
	public ItemBO build() {
		return new ItemBO(_itemId, _name, _parentId, _deleted, _newVersionPublic, _tenantId);
	}

}
