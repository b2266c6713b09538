/*
 * Read-only user-group lookups that pass each request straight to UserGroupDAO and return its
 * result unchanged, with no caching or extra filtering in between.
 */
package de.braretix.drive.business.usergroup.impl;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.usergroup.UserGroupService;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.usergroup.UserGroupDAO;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class UserGroupServiceImpl implements UserGroupService {

  private final UserGroupDAO _userGroupDAO;

  @Autowired
  public UserGroupServiceImpl(final UserGroupDAO userGroupDAO) {
    _userGroupDAO = userGroupDAO;
  }

  @Override
  public ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(final Set<UserGroupId> userGroupIds) {
    // The DAO's immutable map is returned as is.
    return _userGroupDAO.getUserGroupsByIds(userGroupIds);
  }

  @Override
  public UserGroupId getAllUsersGroupId(final TenantId tenantId) {
    // May be null, as the interface's CheckForNull declares; no fallback is applied here.
    return _userGroupDAO.getAllUsersGroupId(tenantId);
  }

}
