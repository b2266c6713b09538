/*
 * Role whose identity is only its string. Instances are interned through a cache, so parsing the
 * same string twice returns the same object.
 */
package de.braretix.drive.common.authorization.model;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A static role representation for this drive.
 *
 */
@ParametersAreNonnullByDefault
public final class StaticRole extends Role {

	/**
	 * Unbounded cache with no eviction: each distinct string parsed stays cached for the life of
	 * the class.
	 */
	private static final LoadingCache<String, StaticRole> CACHE =
			CacheBuilder.newBuilder().build(new CacheLoader<String, StaticRole>() {

				@Override
				public StaticRole load(final String key) {
					return new StaticRole(key);
				}
			});

	private StaticRole(final String role) {
		super(role);
	}

	@Override
	public <R> R accept(final Visitor<R> visitor) {
		return visitor.visit(this);
	}

	@Nonnull
	static Role parse(final String role) {
		// On the first request for a string, getUnchecked runs the loader to create the role.
		// Role.valueOf only reaches this for strings that contain no comma and are not ALL.
		return CACHE.getUnchecked(role);
	}

	@Override
	public boolean isStatic() {
		return true;
	}

	@Nonnull
	public de.braretix.permission.client.model.Role asPermissionRole() {
		// Converts back to the permission client's role, built from the same string.
		return de.braretix.permission.client.model.Role.create(getRoleString());
	}
}
