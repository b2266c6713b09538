/*
 * Spring service that loads the user groups for a set of ids with one call to UserGroupService and
 * turns each requested id into a frontend UserGroup.
 */
package de.braretix.drive.rest.usergroup.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.usergroup.UserGroupService;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.rest.models.UserGroup;
import de.braretix.drive.rest.usergroup.UserGroupFrontendService;

import java.util.Set;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class UserGroupFrontendServiceImpl implements UserGroupFrontendService {
    private final UserGroupService _userGroupService;

    @Autowired
    public UserGroupFrontendServiceImpl(final UserGroupService userGroupService) {
        this._userGroupService = userGroupService;
    }

    @Override
    public ImmutableMap<UserGroupId, UserGroup> getUserGroupsByIds(final Set<UserGroupId> userGroupIds) {
        // Ids the service does not know are absent from this map. Extra entries are ignored
        // because the stream below iterates only over the requested ids.
        ImmutableMap<UserGroupId, UserGroupBO> result = _userGroupService.getUserGroupsByIds(userGroupIds);

        // map every requested id to a frontend model, falling back to the id as name
        return userGroupIds.stream().collect(ImmutableMap.toImmutableMap(Function.identity(), id -> {
            UserGroupBO group = result.get(id);
            // Because the ids come from a Set, the result has exactly one entry per requested id,
            // and an unknown id gets its toString() as its name.
            return new UserGroup(id, group != null ? group.getName() : id.toString());
        }));
    }
}
