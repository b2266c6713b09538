/*
 * Represents roles given by a fixed role string, interned through a cache so that parse returns
 * one shared instance per distinct string. isStatic reports true, and asPermissionRole converts
 * the role string into the permission client's role type.
 */
package de.braretix.drive.common.authorization.model;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class StaticRole extends Role {
    /**
     * Built directly rather than through CACHE, so parse("DOCUMENT_OWNER") loads and returns a
     * separate instance.
     */
    public static final StaticRole DOCUMENT_OWNER = new StaticRole("DOCUMENT_OWNER");

    /**
     * Unbounded cache: every distinct string passed to parse stays cached for the life of the
     * class. getUnchecked rethrows any loader failure as an unchecked exception.
     */
    private static final LoadingCache<String, StaticRole> CACHE = CacheBuilder.newBuilder().build(new CacheLoader<String, StaticRole>() {
        @Override
        public StaticRole load(String key) {
            return new StaticRole(key);
        }
    });

    private StaticRole(String role) {
        super(role);
    }

    @Override
    public <R> R accept(Role.Visitor<R> visitor) {
        return visitor.visit(this);
    }

    @Nonnull
    static Role parse(String s) {
        return CACHE.getUnchecked(s);
    }

    @Override
    public boolean isStatic() {
        return true;
    }

    @Nonnull
    public de.braretix.permission.client.model.Role asPermissionRole() {
        return de.braretix.permission.client.model.Role.create(getRoleString());
    }
}
