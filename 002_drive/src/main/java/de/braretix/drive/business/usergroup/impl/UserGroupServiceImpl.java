/*
 * Read-only user group lookups that pass each call straight to the DAO, with no caching or
 * transformation.
 */
package de.braretix.drive.business.usergroup.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.usergroup.UserGroupService;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.usergroup.UserGroupDAO;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserGroupServiceImpl implements UserGroupService {
    private final UserGroupDAO _userGroupDAO;

    @Autowired
    public UserGroupServiceImpl(UserGroupDAO userGroupDAO) {
        _userGroupDAO = userGroupDAO;
    }


    /**
     * Returns the DAO's map as it is. Which of the requested ids appear in it is decided by the
     * DAO query.
     */
    @Override
    public ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(Set<UserGroupId> userGroupIds) {
        return _userGroupDAO.getUserGroupsByIds(userGroupIds);
    }

    /**
     * A null result from the DAO is passed through unchanged, so callers must handle the case
     * where no id is returned.
     */
    @Override
    public @Nullable UserGroupId getAllUsersGroupId(TenantId tenantId) {
        return _userGroupDAO.getAllUsersGroupId(tenantId);
    }
}
