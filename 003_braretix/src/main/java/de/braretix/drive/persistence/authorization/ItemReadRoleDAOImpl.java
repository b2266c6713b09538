/*
 * Keeps item_read_role in step with the roles that may read an item, via ItemReadRoleMapper;
 * multi-value lookups and deletes are split by DAOSupport.partition.
 */
package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Default implementation for {@link ItemReadRoleDAO}.
 */
@Repository
@ParametersAreNonnullByDefault
public class ItemReadRoleDAOImpl implements ItemReadRoleDAO {
	private final ItemReadRoleMapper _mapper;

	private final DAOSupport _daoSupport;

	@Autowired
	public ItemReadRoleDAOImpl(final DAOSupport daoSupport, final ItemReadRoleMapper mapper) {
		_daoSupport = daoSupport;
		_mapper = mapper;
	}

	@Override
	public void setReadRoles(final ItemId itemId, final Set<? extends Role> roles) {
		// Deleting first makes this a replace, not a merge: an empty role set leaves the item with
		// no stored read role. Inserting before the delete would wipe the new rows.
		_mapper.deleteAllRolesForItems(ImmutableList.of(itemId));
		for (Role role : roles) {
			_mapper.insert(itemId, role);
		}
	}

	@Override
	public ImmutableSetMultimap<Role, ItemId> getItemsWithReadRoles(final Set<? extends Role> roles) {
		// Roles that have no row are absent from the result rather than mapped to an empty set.
		return _daoSupport.partition(roles).asSetMultimap(_mapper::getItemsWithRoles);
	}

	@Override
	public void deleteReadRoles(final Set<ItemId> itemIds) {
		_daoSupport.partition(itemIds).noResult(_mapper::deleteAllRolesForItems);
	}
}
