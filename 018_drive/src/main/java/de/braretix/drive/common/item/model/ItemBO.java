/*
 * Immutable value describing an item: its id, display name, optional parent, deleted flag, whether
 * new versions are public, and an optional tenant. The constructor wraps the nullable parent in an
 * Optional, so getParent never returns null. The tenant is stored as given and may be null.
 * ItemBOBuilder assembles instances with defaults, and equality compares all six fields.
 */
package de.braretix.drive.common.item.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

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
	private final Optional<ItemId> _parent;
	private final boolean _deleted;
	private final boolean _newVersionPublic;
	private final TenantId _tenantId;

	public ItemBO(ItemId id, String name, @Nullable ItemId parent, boolean deleted,
			boolean newVersionPublic, @Nullable TenantId tenantId) {
		super();
		_id = id;
		_name = name;
		_newVersionPublic = newVersionPublic;
		// Because of this wrapping, two items with no parent both hold Optional.absent and compare
		// equal in equals and hashCode.
		_parent = Optional.fromNullable(parent);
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

	@Nonnull
	public Optional<ItemId> getParent() {
		return _parent;
	}

	public boolean isDeleted() {
		return _deleted;
	}

	/**
	 * Returns the tenant Id associated with this item or {@code null} if there is
	 * none.
	 */
	@CheckForNull
	public TenantId getTenantId() {
		return _tenantId;
	}

	/**
	 * Returns {@code true} if oldItem is not null and deleted
	 */
	public static boolean isItemDeleted(@Nullable ItemBO oldItem) {
		// Null-safe shortcut: a missing item counts as not deleted, so a lookup result can be
		// passed in directly.
		return oldItem != null && oldItem.isDeleted();
	}

	public boolean isNewVersionPublic() {
		return _newVersionPublic;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// Comparing exact classes keeps equals symmetric, so an instance of a subclass is never
		// equal to a plain ItemBO.
		if (o == null || getClass() != o.getClass())
			return false;
		ItemBO itemBO = (ItemBO)o;
		// The tenant is compared with Objects.equals because it may be null on either side. The
		// other fields are non-null under the class's nonnull-parameter default.
		return _deleted == itemBO._deleted && _newVersionPublic == itemBO._newVersionPublic
				&& _id.equals(itemBO._id) && _name.equals(itemBO._name)
				&& _parent.equals(itemBO._parent)
				&& Objects.equals(_tenantId, itemBO._tenantId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_id, _name, _parent, _deleted, _newVersionPublic, _tenantId);
	}

	@Override
	public String toString() {
		// The deleted flag is left out of the string form, even though equals and hashCode use it.
		return MoreObjects.toStringHelper(this) //
				.add("id", _id) //
				.add("name", _name) //
				.add("parent", _parent.orNull()) //
				.add("newVersionPublic", _newVersionPublic) //
				.add("tenantId", _tenantId) //
				.toString();
	}
}
