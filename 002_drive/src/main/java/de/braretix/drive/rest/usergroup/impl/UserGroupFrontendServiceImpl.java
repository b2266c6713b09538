/*
 * Turns the user groups loaded by UserGroupService into REST UserGroup models keyed by id. Every
 * requested id gets an entry, even when the service does not know it.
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserGroupFrontendServiceImpl implements UserGroupFrontendService {

    private final UserGroupService _userGroupService;

    @Autowired
    public UserGroupFrontendServiceImpl(UserGroupService userGroupService) {
        _userGroupService = userGroupService;
    }

    @Override
    public ImmutableMap<UserGroupId, UserGroup> getUserGroupsByIds(Set<UserGroupId> userGroupIds) {
        // There is exactly one entry per requested id. For ids {A, B} where the service returns
        // only A, A maps to UserGroup.from(A), and B maps to a placeholder named by B's toString()
        // with false. The keys come from a Set, so toImmutableMap never sees a duplicate.
        ImmutableMap<UserGroupId, UserGroupBO> result = _userGroupService.getUserGroupsByIds(userGroupIds);
        return userGroupIds.stream().collect(ImmutableMap.toImmutableMap(Function.identity(),
                id -> {
                    UserGroupBO group = result.get(id);
                    if (group == null) {
                        return new UserGroup(id, id.toString(), false);
                    }
                    return UserGroup.from(group);
                }));
    }
}
