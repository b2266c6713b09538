/*
 * Persists per-item action values through ItemActionsMapper, with each Table cell holding an item
 * as row, an action as column and a string value. Inserts and deletes call the mapper once per
 * cell or per item. Lookups pass the requested item–action pairs through DAOSupport.partition into
 * an immutable table, and forAllShareActions hands share action rows to a consumer through
 * DAOSupport.forAll.
 */
package de.braretix.drive.persistence.authorization;

import com.google.common.collect.ImmutableTable;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Table;

import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@ParametersAreNonnullByDefault
public class ItemActionsDAOImpl implements ItemActionDAO
{
  private final ItemActionsMapper _itemActionsMapper;

  private final DAOSupport _daoSupport;


  @Autowired
  public ItemActionsDAOImpl(ItemActionsMapper itemActionsMapper, DAOSupport daoSupport)
  {
    _itemActionsMapper = itemActionsMapper;
    _daoSupport = daoSupport;
  }

  @Override
  public void insertItemActions(Table<ItemId, ? extends Action, String> actions)
  {
    // Runs one insert per cell, so a table with three items and two actions each issues six
    // statements.
    for(Table.Cell<ItemId, ? extends Action, String> c : actions.cellSet())
    {
      _itemActionsMapper.insertAction(c.getRowKey(), c.getColumnKey(), c.getValue());
    }
  }

  @Override
  public void deleteItemActions(Set<ItemId> items)
  {
    for(ItemId i : items)
    {
      _itemActionsMapper.deleteActions(i);
    }
  }

  @Override
  public ImmutableTable<ItemId, Action, String> getItemActions(SetMultimap<ItemId, ? extends Action> actions)
  {
    // Wildcard action subtypes in the request come back typed as plain Action in the returned
    // table.
    return _daoSupport.partition(actions.entries()).asTable(_itemActionsMapper::getItemActions);
  }

  @Override
  public int forAllShareActions(Consumer<ItemAction> consumer)
  {
    return _daoSupport.forAll(consumer, _itemActionsMapper::forAllShareActions);
  }
}
