package de.braretix.drive.business.authorization;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.model.AbstractId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Resolves the authorization result for each of the given keys.
 */
@ParametersAreNonnullByDefault
public interface AuthorizationResolver {

	/**
	 * Generic over the id type, so the returned map's keys are the caller's own AuthorizationKey
	 * type; one call resolves a whole batch of keys.
	 */
	@Nonnull
	<I extends AbstractId<?>>
	ImmutableMap<AuthorizationKey<I>, AuthorizationResult>
	resolveAllowedActions(Set<AuthorizationKey<I>> actions);
}
