/*
 * Sends role checks, sub-role searches, visibility lookups, heartbeats and offset waits to a
 * remote permission service over HTTP, then turns the JSON replies into immutable Guava
 * collections. Every request posts or gets against a path appended to one base URL through the
 * shared RestOperations. The clock is read only to work out how much time is left before an offset
 * deadline. Failures are handled per method: role queries log and return empty results, visibility
 * rethrows as PermissionRequestFailedExeception, and heartbeat and waitForOffsets answer false.
 */
package de.braretix.permission.client.rest;

import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.ImmutableSetMultimap.flatteningToImmutableSetMultimap;
import static java.util.Optional.ofNullable;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;

/**
 * Connector used to build requests to a JustPermission service.
 */
@ParametersAreNonnullByDefault
public class JustPermissionRequestConnector
        implements PermissionRequestConnector, PermissionOffsetChecker {

    /**
     * Keyed to the interface class, so messages appear under PermissionRequestConnector's logger
     * name rather than this class's.
     */
    private static final Logger LOG =
            LoggerFactory.getLogger(PermissionRequestConnector.class);

    /**
     * Endpoint paths such as "/has" are joined to this by plain string concatenation.
     */
    private final String _permissionApiUrl;
    private final RestOperations _restTemplate;
    /**
     * Injectable so tests can fix the current instant used in waitForOffsets.
     */
    private final Clock _clock;

    /**
     * Creates a new permission request connector with the given URL as base for
     * the REST requests.
     *
     * @param permissionApiUrl
     *        base URL for permission API REST requests
     */
    public JustPermissionRequestConnector(final String permissionApiUrl) {
        this(permissionApiUrl, new RestTemplate(), Clock.systemDefaultZone());
    }

    @VisibleForTesting
    JustPermissionRequestConnector(final String permissionApiUrl,
            final RestOperations restTemplate,
            final Clock clock) {
        _permissionApiUrl = permissionApiUrl;
        _restTemplate = restTemplate;
        _clock = clock;
    }

    @Override
    public ImmutableMap<Role, AuthorizationResult> hasRoles(
            final Iterable<Role> rolesToResolve,
            final Iterable<Role> userRoles) {

        // Skips the HTTP call entirely when nothing is asked.
        if (Iterables.isEmpty(rolesToResolve)) {
            return ImmutableMap.of();
        }

        try {
            // Both role lists become deduplicated string sets, serialized as one JSON object with
            // the keys rolesToResolve and userRoles.
            final ImmutableMap<String, ?> requestBody =
                    ImmutableMap.of("rolesToResolve",
                            Streams.stream(rolesToResolve)
                                    .map(Role::asString)
                                    .collect(toImmutableSet()),
                            "userRoles",
                            Streams.stream(userRoles)
                                    .map(Role::asString)
                                    .collect(toImmutableSet()));

            final JsonNode body = _restTemplate.postForObject(
                    _permissionApiUrl + "/has",
                    requestBody,
                    JsonNode.class);

            // The distinct() is required because toImmutableMap throws on duplicate keys. For
            // example, roles [a, a, b] with reply {"a":"OK"} give {a: parse("OK"), b: NOT_FOUND},
            // so every distinct requested role gets an entry.
            return Streams.stream(rolesToResolve)
                    .distinct()
                    .collect(
                            toImmutableMap(Function.identity(),
                                    role -> ofNullable(body.get(role.asString()))
                                            .map(JsonNode::asText)
                                            .map(AuthorizationResult::parse)
                                            .orElse(
                                                    AuthorizationResult.NOT_FOUND)));
        } catch (final RuntimeException e) {
            // A null reply body also ends here, because body.get then throws, so callers get an
            // empty map rather than NOT_FOUND entries.
            LOG.error(
                    "Just-Permission REST request filterRoles could not be executed",
                    e);

            return ImmutableMap.of();
        }
    }

    @Override
    public ImmutableSetMultimap<Role, Role> searchRoles(
            final Iterable<Role> roles) {
        if (Iterables.isEmpty(roles)) {
            return ImmutableSetMultimap.of();
        }

        try {
            // Sent as a JSON array of the distinct role strings.
            final String[] requestBody = Streams.stream(roles)
                    .distinct()
                    .map(Role::asString)
                    .toArray(String[]::new);

            final JsonNode body = _restTemplate.postForObject(
                    _permissionApiUrl + "/searchRoles",
                    requestBody,
                    JsonNode.class);

            // A missing or non-object reply is treated as "no sub-roles" rather than as an error.
            if (body == null || !body.isObject()) {
                return ImmutableSetMultimap.of();
            }

            // Each distinct input role is keyed to the Role values built from what
            // JsonUtil.stringArrayLikeAsStream yields for its string key. A role that yields
            // nothing gets no entries in the multimap.
            return Streams.stream(roles)
                    .distinct()
                    .collect(
                            flatteningToImmutableSetMultimap(Function.identity(),
                                    r -> JsonUtil
                                            .stringArrayLikeAsStream(body.get(r.asString()))
                                            .map(Role::create)));

        } catch (final RuntimeException e) {
            // Errors are logged and swallowed, so an unreachable service looks the same as roles
            // without sub-roles.
            LOG.error(
                    "Just-Permission REST request searchRoles could not be executed",
                    e);

            return ImmutableSetMultimap.of();
        }
    }

    @Override
    public ImmutableSetMultimap<String, Role> visibility(
            final Iterable<String> itemIds)
            throws PermissionRequestFailedExeception {

        if (Iterables.isEmpty(itemIds)) {
            return ImmutableSetMultimap.of();
        }

        try {
            // The deduplicated array is both the request body and the source of the result keys,
            // so keys match exactly what was sent.
            final String[] distinctItemIds = Streams.stream(itemIds)
                    .distinct()
                    .toArray(String[]::new);

            final JsonNode body = _restTemplate.postForObject(
                    _permissionApiUrl + "/visibility",
                    distinctItemIds,
                    JsonNode.class);

            if (body == null || !body.isObject()) {
                return ImmutableSetMultimap.of();
            }

            return Stream.of(distinctItemIds)
                    .collect(
                            flatteningToImmutableSetMultimap(Function.identity(),
                                    r -> JsonUtil
                                            .stringArrayLikeAsStream(body.get(r))
                                            .map(Role::create)));

        } catch (final RuntimeException e) {
            // Unlike the role methods, failures propagate to the caller, with the original
            // exception kept as the cause.
            throw new PermissionRequestFailedExeception(
                    "Just-Permission REST request visibility could not be executed",
                    e);
        }
    }

    @Override
    public boolean heartbeat() {
        try {
            // Only status 200 counts as alive; any other status, or an exception from the call,
            // yields false.
            return HttpStatus.OK.equals(_restTemplate
                    .getForEntity(_permissionApiUrl + "/heartbeat",
                            JsonNode.class)
                    .getStatusCode());
        } catch (final RuntimeException e) {
            return false;
        }
    }

    public boolean waitForOffsets(final Map<String, Long> offsets,
            final Instant deadline) {
        if (offsets.isEmpty()) {
            return true;
        }

        try {
            // For example, a deadline 1500 ms after the clock's instant sends a timeout of 1500 to
            // the server.
            final long remainingMillis = Duration.between(_clock.instant(), deadline).toMillis();
            // Once the deadline is reached or passed, no request is made and the empty Optional
            // leads to false.
            final Optional<Boolean> successful = remainingMillis <= 0 ? Optional.empty()
                    : Optional.ofNullable(_restTemplate
                            .postForObject(
                                    _permissionApiUrl + "/consumerOffsets/waitFor",
                                    ImmutableMap.of("offsets", offsets,
                                            "timeout", remainingMillis),
                                    Boolean.class));

            // True only for an explicit true reply; a false or null reply gives false.
            return Optional.of(Boolean.TRUE).equals(successful);
        } catch (final RuntimeException e) {
            // Transport or parse errors also yield false, indistinguishable from the service
            // reporting that the offsets were not reached.
            return false;
        }
    }
}
