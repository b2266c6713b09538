package de.braretix.drive.business.shares.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;

import de.braretix.drive.common.authorization.model.Role;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class ItemActionCondition {
	/**
	 * The separator includes its surrounding spaces, so parsing needs exactly one space on each
	 * side of "or".
	 */
	private static final String OR_SEPARATOR = " or ";

	private ItemActionCondition() {

	}

	/**
	 * Splits the condition by its OR conditions and returns the roles for them
	 *
	 * @param condition text containing the condition
	 * @return FluentIterable containing the roles
	 */
	@Nonnull
	static FluentIterable<Role> parseRoles(final String condition) {
		// "A or B" splits into "A" and "B". An empty condition still gives one empty piece, and
		// that piece is passed to Role.valueOf.
		return FluentIterable.from(Splitter.on(OR_SEPARATOR).split(condition))
				.transform(Role::valueOf);
	}

	/**
	 * Joins the roles from the given Collection of roles to a condition string
	 *
	 * @param roles collection of roles
	 * @return string containing all roles in a evaluable condition
	 */
	@Nonnull
	static String joinToCondition(final Collection<Role> roles) {
		// Roles whose role string is null are skipped. An empty collection yields an empty string.
		return FluentIterable.from(roles)
				.transform(Role::getRoleString)
				.join(Joiner.on(OR_SEPARATOR).skipNulls());
	}
}
