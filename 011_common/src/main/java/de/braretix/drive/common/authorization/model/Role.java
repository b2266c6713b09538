package de.braretix.drive.common.authorization.model;

import com.google.common.base.Preconditions;

import de.braretix.drive.common.util.AbstractImmutableEqualsObject;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Represents a role in the drive.
 *
 */
@ParametersAreNonnullByDefault
public abstract class Role extends AbstractImmutableEqualsObject {

	protected final String _role;

	/**
	 * Package-private, so all role subtypes live in this package and the visitor can cover every
	 * one of them.
	 */
	Role(final String role) {
		super(role);
		_role = Preconditions.checkNotNull(role);
	}

	@Nonnull
	public String getRoleString() {
		return _role;
	}

	/**
	 * Visitor based pattern to switch on all possible role types in a
	 * typesafe way.
	 *
	 * @param <R>
	 *            result type.
	 */
	@ParametersAreNonnullByDefault
	public interface Visitor<R> {

		/**
		 * Visits item roles (these are dependent on a persisted object).
		 */
		@Nonnull
		R visit(ItemRole itemRole);

		/**
		 * Visits profile roles (these are dependent on a persisted object).
		 */
		@Nonnull
		R visit(ProfileRole profileRole);

		/**
		 * Visits user group roles (these are dependent on a persisted object).
		 */
		@Nonnull
		R visit(UserGroupRole userGroupRole);

		/**
		 * Visits tenant roles (resolved by the permission service).
		 */
		@Nonnull
		R visit(TenantRole tenantRole);

		/**
		 * Visits static roles (these are fixed).
		 */
		@Nonnull
		R visit(StaticRole staticRole);

		/**
		 * Visits the global "ALL" role.
		 */
		@Nonnull
		R visit(AllRole allRole);
	}

	/**
	 * Visitor which delegates all cases to {@link #visitDefault(Role)}.
	 */
	@ParametersAreNonnullByDefault
	public interface DefaultVisitor<R> extends Visitor<R> {

		/**
		 * Visits all roles by default.
		 *
		 * @param role
		 *            parameter
		 * @return result
		 */
		@Nonnull
		R visitDefault(Role role);

		/**
		 * Every case forwards to visitDefault. Override a single visit method to special-case one
		 * role type and keep the default for the rest.
		 */
		@Override
		default R visit(final ItemRole itemRole) {
			return visitDefault(itemRole);
		}

		@Override
		default R visit(final ProfileRole profileRole) {
			return visitDefault(profileRole);
		}

		@Override
		default R visit(final UserGroupRole userGroupRole) {
			return visitDefault(userGroupRole);
		}

		@Override
		default R visit(final TenantRole tenantRole) {
			return visitDefault(tenantRole);
		}

		@Override
		default R visit(final StaticRole staticRole) {
			return visitDefault(staticRole);
		}

		@Override
		default R visit(final AllRole allRole) {
			return visitDefault(allRole);
		}
	}

	@Nonnull
	public abstract <R> R accept(Visitor<R> visitor);

	@Override
	public String toString() {
		return _role;
	}

	/**
	 * The order of checks matters. "ALL" is matched before the comma test, and any other value
	 * without a comma becomes a static role. With a comma, the prefix picks a profile, user group
	 * or tenant role, and any other comma value, e.g. "X,1", becomes an item role. A null role
	 * fails at indexOf with a NullPointerException.
	 */
	@Nonnull
	public static final Role valueOf(final String role) {
		if ("ALL".equals(role)) {
			return AllRole.INSTANCE;
		}
		if (role.indexOf(',') < 0) {
			return StaticRole.parse(role);
		}
		if (role.startsWith("PROFILE,")) {
			return ProfileRole.parse(role);
		}
		if (role.startsWith("USER_GROUP,")) {
			return UserGroupRole.parse(role);
		}
		if (role.startsWith("TENANT,")) {
			return TenantRole.parse(role);
		}
		return new ItemRole(role);
	}

	public abstract boolean isStatic();

	/**
	 * Goes through the string form, so the same prefix rules as valueOf(String) apply.
	 */
	@Nonnull
	public static Role valueOf(de.braretix.permission.client.model.Role role) {
		return valueOf(role.asString());
	}
}
