/*
 * Converts in both directions between a collection of roles and one condition string in which
 * roles are separated by " or ".
 */
package de.braretix.drive.business.shares.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;

import de.braretix.drive.common.authorization.model.Role;

import java.util.Collection;

/**
 * Utility for creating or parsing item action conditions made of roles joined by "or".
 */
public final class ItemActionCondition {

    private static final String OR_SEPARATOR = " or ";

    private ItemActionCondition() {
        // Utility
    }

    /**
     * Splits on the exact separator without trimming and converts each piece with Role::valueOf.
     * The FluentIterable is lazy, so conversion, and any failure from it, happens only when the
     * result is iterated.
     */
    static FluentIterable<Role> parseRoles(final String condition) {
        return FluentIterable.from(Splitter.on(OR_SEPARATOR).split(condition)) //
                .transform(Role::valueOf);
    }

    /**
     * Writes each role through getRoleString and drops null strings. Two roles yield their strings
     * joined by one separator, one role yields its string alone, and none yields an empty string.
     */
    static String joinToCondition(final Collection<Role> roles) {
        return FluentIterable.from(roles) //
                .transform(Role::getRoleString) //
                .join(Joiner.on(OR_SEPARATOR).skipNulls());
    }
}
