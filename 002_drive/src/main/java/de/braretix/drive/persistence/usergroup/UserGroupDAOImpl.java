/*
 * Implements user group persistence by delegating to UserGroupMapper. The upsert is two statements
 * inside one Spring transaction. The bulk lookup goes through DAOSupport's partition chain.
 */
package de.braretix.drive.persistence.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class UserGroupDAOImpl implements UserGroupDAO {

  private final DAOSupport _daoSupport;
  private final UserGroupMapper _userGroupMapper;

  @Autowired
  public UserGroupDAOImpl(DAOSupport daoSupport, UserGroupMapper userGroupMapper) {
    super();
    _daoSupport = daoSupport;
    _userGroupMapper = userGroupMapper;
  }

  @Override
  public void deleteGroup(UserGroupId userGroupId) {
    _userGroupMapper.deleteGroup(userGroupId);
  }

  @Override
  @Transactional
  public void insertOrUpdate(UserGroupCreateModel userGroupCreateModel) {
    // The insert does nothing when the id already exists, and the update then overwrites name,
    // tenant and flag. For a new row, the update writes the same values again. @Transactional
    // keeps the pair atomic.
    _userGroupMapper.insertUserGroup(userGroupCreateModel);
    _userGroupMapper.updateUserGroup(userGroupCreateModel);
  }

  @Override
  public ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(Set<UserGroupId> userGroupIds) {
    // Feeds the ids through DAOSupport to getUserGroups and keys each returned UserGroupBO by its
    // id in an immutable map.
    return _daoSupport.partition(userGroupIds)
        .index(UserGroupBO::getId)
        .asMap()
        .query(_userGroupMapper::getUserGroups);
  }

  @Override
  public @Nullable UserGroupId getAllUsersGroupId(TenantId tenantId) {
    return _userGroupMapper.getAllUsersGroupId(tenantId);
  }
}
