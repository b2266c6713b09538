/*
 * Models a permission role as one string whose shape encodes its kind. Item roles join a role name
 * and item id with '@'. Profile, user-group and tenant roles start with a comma-terminated prefix
 * followed by an id. Factories build each shape, the is-methods classify by inspecting the string,
 * and the getters parse ids back out.
 */
package de.braretix.permission.client.model;

import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Role extends AbstractImmutableEqualsObject {
    public static final char ITEM_ROLE_SEPARATOR = '@';
    public static final String USER_GROUP_PREFIX = "USER_GROUP,";
    public static final String PROFILE_PREFIX = "PROFILE,";
    public static final String TENANT_PREFIX = "TENANT,";
    public static final Role ALL = Role.create("ALL");
    public static final Role LOGGED_IN = Role.create("LOGGED_IN");

    private final String _roleName;

    private Role(final String roleName) {
        super(roleName);
        _roleName = roleName;
    }

    @Nonnull
    public static Role create(final String roleName) {
        return new Role(roleName);
    }

    @Nonnull
    public static Role staticRole(final String roleName) {
        return Role.create(roleName);
    }

    @Nonnull
    public static Role itemRole(final String roleName, final String itemId) {
        // Joins with the separator, so itemRole("READ", "doc1") gives "READ@doc1"; an item id
        // containing '@' is not escaped.
        return Role.create(roleName + ITEM_ROLE_SEPARATOR + itemId);
    }

    @Nonnull
    public static Role read(final String itemId) {
        return itemRole("READ", itemId);
    }

    @Nonnull
    public static Role manage(final String itemId) {
        return itemRole("MANAGE", itemId);
    }

    @Nonnull
    public static Role tenantRead(final UUID tenantId) {
        // Nests a tenant role as the item id, giving "READ@TENANT,<uuid>"; it counts as an item
        // role, and isTenantRole is false because the name starts with "READ".
        return read(tenantRole(tenantId).asString());
    }

    @Nonnull
    public static Role writeApp(final CoreApp app, final UUID tenantId) {
        return itemRole("WRITE", app.toAppId(tenantId));
    }

    @Nonnull
    public static Role profileRole(final long personId) {
        return Role.create(PROFILE_PREFIX + personId);
    }

    @Nonnull
    public static Role userGroupRole(final UUID userGroupId) {
        return Role.create(USER_GROUP_PREFIX + userGroupId);
    }

    @Nonnull
    public static Role tenantRole(final UUID tenantId) {
        return Role.create(TENANT_PREFIX + tenantId);
    }

    @Nonnull
    public static Role notLoggedIn() {
        return ALL;
    }

    @Nonnull
    public static Predicate<Role> hasRoleName(final String roleName) {
        // Requires a comma right after the name, so hasRoleName("PROFILE") matches "PROFILE,42"
        // but not "PROFILE" alone or "PROFILE@x".
        return role -> (role)._roleName.startsWith(roleName + ',');
    }

    @Nonnull
    public String asString() {
        return _roleName;
    }

    @Override
    public String toString() {
        return _roleName;
    }

    public boolean isStaticRole() {
        // Static means no separator and none of the three prefixes, as for ALL and LOGGED_IN.
        return !isItemRole() && !isProfileRole() && !isUserGroupRole() && !isTenantRole();
    }

    public boolean isSearchRole() {
        return !isItemRole();
    }

    public boolean isItemRole() {
        return _roleName.indexOf(ITEM_ROLE_SEPARATOR) > -1;
    }

    public boolean isProfileRole() {
        return _roleName.startsWith(PROFILE_PREFIX);
    }

    @Nonnull
    public Optional<Long> getProfileId() {
        // Parses everything after the prefix, so "PROFILE,42" yields 42; a non-numeric suffix
        // makes Long.valueOf throw NumberFormatException rather than return empty.
        return isProfileRole()
            ? Optional.of(Long.valueOf(_roleName.substring(PROFILE_PREFIX.length())))
            : Optional.empty();
    }

    public boolean isUserGroupRole() {
        return _roleName.startsWith(USER_GROUP_PREFIX);
    }

    public boolean isTenantRole() {
        return _roleName.startsWith(TENANT_PREFIX);
    }

    public boolean isAll() {
        return ALL.equals(this);
    }

    public boolean isLoggedIn() {
        return LOGGED_IN.equals(this);
    }

    @Nonnull
    public Optional<UUID> getUserGroupId() {
        // UUID.fromString throws IllegalArgumentException when the text after the prefix is not a
        // UUID.
        return isUserGroupRole()
            ? Optional.of(UUID.fromString(_roleName.substring(USER_GROUP_PREFIX.length())))
            : Optional.empty();
    }

    @Nonnull
    public Optional<UUID> getTenantId() {
        return isTenantRole() ? Optional.of(UUID.fromString(_roleName.substring(TENANT_PREFIX.length())))
            : Optional.empty();
    }
}
