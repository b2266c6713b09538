/*
 * Three authorization outcomes, plus a lookup from constant name to constant that is built once
 * when the enum class initializes.
 */
package de.braretix.permission.client.model;

import com.google.common.collect.ImmutableMap;

import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public enum AuthorizationResult {
    OK,
    NOT_FOUND,
    NOT_ALLOWED;

    private static final ImmutableMap<String, AuthorizationResult> NAME_MAP =
        Stream.of(AuthorizationResult.values())
            .collect(ImmutableMap.toImmutableMap(Enum::name, Function.identity()));

    /**
     * Matching is exact and case-sensitive, and an unknown name yields null rather than throwing.
     */
    @CheckForNull
    public static AuthorizationResult parse(@Nullable final String name) {
        return NAME_MAP.get(name);
    }
}
