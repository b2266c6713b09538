/*
 * Sends permission queries to a remote permission service by appending an endpoint path to the
 * configured base URL and posting JSON, then maps the JSON replies into immutable Guava
 * collections keyed by the requested roles or item ids. The URL and the RestOperations instance
 * are the only shared state, both fixed at construction. Empty input returns an empty result
 * without any request. A RuntimeException from a request or from reading a reply is caught: the
 * query methods log it and return an empty collection, while heartbeat and waitForOffsets return
 * false.
 */
package de.braretix.permission.client.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import de.braretix.toolbox.clock.Deadline;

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

@ParametersAreNonnullByDefault
public class JustPermissionRequestConnector implements PermissionRequestConnector, PermissionOffsetChecker
{
  /**
   * Logs under the interface's category, so logging set up for PermissionRequestConnector also
   * covers this class.
   */
  private static final Logger LOG = LoggerFactory.getLogger(PermissionRequestConnector.class);

  private final String _permissionApiUrl;

  private final RestOperations _restTemplate;

  public JustPermissionRequestConnector(final String permissionApiUrl)
  {
    this(permissionApiUrl, new RestTemplate());
  }

  /**
   * Lets tests supply a stubbed RestOperations in place of a real RestTemplate.
   */
  @VisibleForTesting
  JustPermissionRequestConnector(final String permissionApiUrl, final RestOperations restTemplate)
  {
    _permissionApiUrl = permissionApiUrl;
    _restTemplate = restTemplate;
  }

  @Override
  public ImmutableMap<Role, AuthorizationResult> hasRoles(final Iterable<Role> rolesToResolve,
                                                          final Iterable<Role> userRoles)
  {
    if (Iterables.isEmpty(rolesToResolve))
    {
      return ImmutableMap.of();
    }

    try
    {
      // The body is a JSON object with two arrays of role strings, and the sets drop duplicates,
      // so roles a, a, b are sent as ["a","b"].
      final ImmutableMap<String, ?> requestBody = ImmutableMap.of(
          "rolesToResolve",
          Streams.stream(rolesToResolve) //
              .map(Role::asString) //
              .collect(ImmutableSet.toImmutableSet()),
          "userRoles",
          Streams.stream(userRoles) //
              .map(Role::asString) //
              .collect(ImmutableSet.toImmutableSet()));
      // The reply is read as a JSON object whose keys are role strings.
      final JsonNode body =
          _restTemplate.postForObject(_permissionApiUrl + "/has", requestBody, JsonNode.class);
      // distinct is needed because toImmutableMap rejects duplicate keys. A role with no key in
      // the reply maps to NOT_FOUND; otherwise its value's text goes through
      // AuthorizationResult.parse. For a reply {"a":"OK"} and roles a, b, the result is a mapped
      // to parse("OK") and b mapped to NOT_FOUND.
      return Streams.stream(rolesToResolve) //
          .distinct() //
          .collect(ImmutableMap.toImmutableMap( //
              Function.identity(),
              role -> Optional
                  .ofNullable(
                      body.get(role.asString())) //
                  .map(JsonNode::asText) //
                  .map(AuthorizationResult::parse) //
                  .orElse(AuthorizationResult.NOT_FOUND)));
    }
    catch (final RuntimeException e)
    {
      LOG.error("Just-Permission REST request filterRoles could not be executed", e);
    }
    // After a caught failure the map is empty, so the default filterRoles treats no role as
    // allowed.
    return ImmutableMap.of();
  }

  @Override
  public ImmutableSetMultimap<Role, Role> searchRoles(final Iterable<Role> roles)
  {
    if (Iterables.isEmpty(roles))
    {
      return ImmutableSetMultimap.of();
    }

    try
    {
      // Unlike /has, this endpoint takes a plain JSON array of distinct role strings.
      final String[] requestBody = Streams
          .stream(roles) //
          .distinct()
          .map(Role::asString) //
          .toArray(String[]::new);
      final JsonNode body =
          _restTemplate.postForObject(_permissionApiUrl + "/searchRoles", requestBody, JsonNode.class);
      // A missing or non-object reply gives an empty multimap instead of an exception.
      if (body == null || !body.isObject())
      {
        return ImmutableSetMultimap.of();
      }
      // Each role gets the strings under its key as roles. A single value counts as one entry,
      // JSON nulls are skipped, and a missing key adds nothing. For example,
      // {"a":["x","y"],"b":"z"} yields a→x, a→y, b→z.
      return Streams.stream(roles) //
          .distinct() //
          .collect(ImmutableSetMultimap.flatteningToImmutableSetMultimap( //
              Function.identity(),
              r -> JsonUtil.stringArrayLikeAsStream(body.get(r.asString())) //
                  .map(Role::create)));
    }
    catch (final RuntimeException e)
    {
      LOG.error("Just-Permission REST request searchRoles could not be executed", e);
    }
    return ImmutableSetMultimap.of();
  }

  @Override
  public ImmutableSetMultimap<String, Role> visibility(Iterable<String> itemIds)
  {
    if (Iterables.isEmpty(itemIds))
    {
      return ImmutableSetMultimap.of();
    }
    try
    {
      // The deduplicated ids serve both as the request body and as the result keys.
      final String[] distinctItemIds = Streams.stream(itemIds).distinct().toArray(String[]::new);
      final JsonNode body =
          _restTemplate.postForObject(_permissionApiUrl + "/visibility", distinctItemIds, JsonNode.class);
      if (body == null || !body.isObject())
      {
        return ImmutableSetMultimap.of();
      }
      return Stream.of(distinctItemIds).collect(
          ImmutableSetMultimap.flatteningToImmutableSetMultimap(Function.identity(),
                                                                r -> JsonUtil.stringArrayLikeAsStream(body.get(r))
                                                                    .map(Role::create)));
    }
    catch (final RuntimeException e)
    {
      LOG.error("Just-Permission REST request visibility could not be executed", e);
    }
    return ImmutableSetMultimap.of();
  }

  @Override
  public boolean heartbeat()
  {
    try
    {
      // Only status 200 counts as alive, so another 2xx status gives false.
      return HttpStatus.OK
          .equals(_restTemplate.getForEntity(_permissionApiUrl + "/heartbeat", JsonNode.class).getStatusCode());
    }
    catch (final RuntimeException e)
    {
      return false;
    }
  }

  @Override
  public boolean waitForOffsets(final Map<String, Long> offsets, final Deadline deadline)
  {
    // An empty map has nothing to wait for, so it succeeds without a request.
    if (offsets.isEmpty())
    {
      // technically there is no need to check as the client isn't waiting on anything anyway.
      return true;
    }
    try
    {
      // The remaining time passed to the callback is sent as "timeout" next to the offsets map.
      final Optional<Boolean> successful = deadline.withTimeLeft(remainingMillis ->
      {
        return _restTemplate.postForObject(_permissionApiUrl + "/consumerOffsets/waitFor",
                                           ImmutableMap.of("offsets", offsets, "timeout", remainingMillis),
                                           Boolean.class);
      });
      // Only a present TRUE succeeds; an empty Optional or FALSE gives false.
      return Optional.of(Boolean.TRUE).equals(successful);
    }
    catch (final RuntimeException e)
    {
      return false;
    }
  }
}
