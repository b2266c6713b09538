/*
 * Client-facing permission levels read, write and manage, each bound to one SharePrivilege. The
 * enum converts both ways: forward through getPrivilege, and back through a lookup table built
 * once from values().
 */
package de.braretix.drive.rest.models;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.authorization.model.SharePrivilege;

import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum SharePermission {
    read(SharePrivilege.READER),
    write(SharePrivilege.WRITER),
    manage(SharePrivilege.MANAGER);

    /**
     * Built at class initialisation from every constant; toImmutableMap throws if two constants
     * share a privilege, so each privilege maps to at most one permission.
     */
    private static final ImmutableMap<SharePrivilege, SharePermission> PRIVILEGE_TO_PERMISSION =
            Stream.of(values()).collect(ImmutableMap.toImmutableMap(SharePermission::getPrivilege, Function.identity()));

    private final SharePrivilege _privilege;

    SharePermission(final SharePrivilege privilege) {
        _privilege = privilege;
    }

    @Nonnull
    public SharePrivilege getPrivilege() {
        return _privilege;
    }

    /**
     * Reverse lookup: for example, SharePrivilege.WRITER gives write. A privilege bound to no
     * constant makes checkNotNull throw a NullPointerException.
     */
    @Nonnull
    public static SharePermission valueOf(final SharePrivilege privilege) {
        return Preconditions.checkNotNull(PRIVILEGE_TO_PERMISSION.get(privilege));
    }
}
