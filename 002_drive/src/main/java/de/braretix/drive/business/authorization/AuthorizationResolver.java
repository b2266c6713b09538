package de.braretix.drive.business.authorization;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.model.AbstractId;

import java.util.Set;

/**
 * Component for resolving the results of AuthorizationKeys.
 */
public interface AuthorizationResolver {
  <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> resolveAllowedActions(
      Set<AuthorizationKey<I>> authorizationKeys);
}
