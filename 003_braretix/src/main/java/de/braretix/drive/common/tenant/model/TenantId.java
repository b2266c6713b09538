/*
 * UUID-based identifier for a tenant, convertible to and from permission roles and parsed from
 * item id strings. parse accepts only item ids of tenant type, fromRole reads the tenant UUID
 * carried by a role, and the two as-methods build tenant or item roles from this id.
 */
package de.braretix.drive.common.tenant.model;

import de.braretix.drive.common.authorization.model.PermissionAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractUUIDBasedId;
import de.braretix.permission.client.model.Role;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TenantId extends AbstractUUIDBasedId {

  public TenantId(final UUID value) {
    super(value);
  }

  @Nonnull
  public static Optional<TenantId> parse(@Nullable final String value) {
    // A null result, a non-tenant item type or an IllegalArgumentException from parsing yields an
    // empty Optional instead of throwing.
    try {
      final ItemId itemId = ItemId.valueOf(value);
      if (itemId != null && itemId.getType().equals(ItemType.TENANT)) {
        return Optional.of(new TenantId(UUID.fromString(itemId.getValue())));
      }
      return Optional.empty();
    } catch (final IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  @CheckForNull
  public static TenantId fromRole(final Role tenantRole) {
    final Optional<UUID> tenantId = tenantRole.getTenantId();
    // A role without a tenant UUID yields null.
    return tenantId.map(TenantId::new).orElse(null);
  }

  @Nonnull
  public Role asPermissionRole() {
    return Role.tenantRole(getId());
  }

  @Nonnull
  public Role asPermissionItemRole(final PermissionAction action) {
    // The item role combines the action's name with the tenant role's string form.
    return Role.itemRole(action.name(),
        Role.tenantRole(getId())
            .asString());
  }

  @Nonnull
  public static TenantId random() {
    return new TenantId(UUID.randomUUID());
  }

}
