/*
 * Contract for turning a set of user group ids into frontend UserGroup models, returned as an
 * immutable map keyed by id.
 */
package de.braretix.drive.rest.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.rest.models.UserGroup;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UserGroupFrontendService {
    @Nonnull
    ImmutableMap<UserGroupId, UserGroup> getUserGroupsByIds(Set<UserGroupId> userGroupIds);
}
