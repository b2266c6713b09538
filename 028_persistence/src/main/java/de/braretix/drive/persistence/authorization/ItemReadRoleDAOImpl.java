/*
 * Manages which roles can read which items through ItemReadRoleMapper. It replaces an item's roles
 * wholesale, looks items up by role, and deletes in the lists produced by DAOSupport.partition.
 */
package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class ItemReadRoleDAOImpl implements ItemReadRoleDAO
{
  private final ItemReadRoleMapper _mapper;

  private final DAOSupport _daoSupport;

  @Autowired
  public ItemReadRoleDAOImpl(DAOSupport daoSupport, ItemReadRoleMapper mapper)
  {
    _daoSupport = daoSupport;
    _mapper = mapper;
  }

  @Override
  public void setReadRoles(ItemId itemId, Set<? extends Role> roles)
  {
    // Deleting before inserting makes the call a full replacement, so old roles vanish and a role
    // that is kept cannot get a second row. An empty role set leaves the item with no read roles.
    _mapper.deleteAllRolesForItems(ImmutableList.of(itemId));
    for (Role role : roles)
    {
      _mapper.insert(itemId, role);
    }
  }

  @Override
  public ImmutableSetMultimap<Role, ItemId> getItemsWithReadRoles(Set<? extends Role> roles)
  {
    return _daoSupport.partition(roles).asSetMultimap(_mapper::getItemsWithRoles);
  }

  @Override
  public void deleteReadRoles(Set<ItemId> itemIds)
  {
    _daoSupport.partition(itemIds).noResult(_mapper::deleteAllRolesForItems);
  }
}
