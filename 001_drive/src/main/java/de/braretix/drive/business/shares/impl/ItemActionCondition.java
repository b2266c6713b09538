package de.braretix.drive.business.shares.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;

import de.braretix.drive.common.authorization.model.Role;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Helper class to read and write a condition for item actions.
 *
 * Roles in a condition are combined with " or ".
 */
@ParametersAreNonnullByDefault
public final class ItemActionCondition {
  private ItemActionCondition() {
  }

  private static final String OR_SEPARATOR = " or ";

  /**
   * Splits on the exact text " or ", so "A or B" gives A and B. Role.valueOf runs lazily while
   * iterating, and an empty condition yields one empty string.
   */
  @Nonnull
  static FluentIterable<Role> parseRoles(final String condition) {
    return FluentIterable.from(Splitter.on(OR_SEPARATOR).split(condition))
        .transform(Role::valueOf);
  }

  /**
   * Roles whose role string is null are skipped; an empty collection gives an empty string.
   */
  @Nonnull
  static String joinToCondition(final Collection<Role> roles) {
    return FluentIterable.from(roles)
        .transform(Role::getRoleString)
        .join(Joiner.on(OR_SEPARATOR).skipNulls());
  }
}
