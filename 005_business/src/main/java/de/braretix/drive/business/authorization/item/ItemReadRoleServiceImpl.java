/*
 * Keeps a stored set of reader roles for each item and answers which items given roles may read.
 * updateItemReadRoles loads the read permissions for all requested items in one batch call. It
 * then reduces each item's permission expressions to a set of roles, stores that set through the
 * DAO, and finally posts a single event covering the whole batch.
 */
package de.braretix.drive.business.authorization.item;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.authorization.AuthorizationService;
import de.braretix.drive.business.authorization.ItemReadRoleService;
import de.braretix.drive.business.event.ItemVisibilitiesChangedEvent;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.authorization.ItemReadRoleDAO;
import de.braretix.ornot.BoolExpr;
import de.braretix.ornot.CollectEvalContext;
import de.braretix.toolbox.guava.collect.Multimaps2;

import java.util.Objects;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ItemReadRoleServiceImpl implements ItemReadRoleService {

  /**
   * Either action grants reading, so an item's reader roles are collected from the expressions of
   * both actions together.
   */
  private static final ImmutableSet<StaticAction> READ_ACTIONS = ImmutableSet
      .of(StaticAction.DOCUMENT_READ, StaticAction.DOCUMENT_READ_PRIVATE);

  private final AuthorizationService _authorizationService;
  private final ItemReadRoleDAO _itemReadRoleDAO;
  private final EventBus _eventBus;

  @Autowired
  public ItemReadRoleServiceImpl(
      final AuthorizationService authorizationService,
      final ItemReadRoleDAO itemReadRoleDAO, final EventBus eventBus) {
    _authorizationService = authorizationService;
    _itemReadRoleDAO = itemReadRoleDAO;
    _eventBus = eventBus;
  }

  @Override
  public ImmutableSetMultimap<Role, ItemId> getItemsWithReadRoles(
      final Set<? extends Role> roles) {
    return _itemReadRoleDAO.getItemsWithReadRoles(roles);
  }

  @Override
  public void updateItemReadRoles(final Set<ItemId> items) {
    // One loadPermissions call covers every pair of item and read action, instead of one call per
    // item.
    final ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> permissions = _authorizationService
        .loadPermissions(Multimaps2.cartesianProduct(items, READ_ACTIONS));
    for (final ItemId itemId : items) {
      // row(itemId).get yields null for an action with no expression, and the filter drops it; an
      // item with no expressions at all gets an empty input to collect.
      final Iterable<BoolExpr<Role>> perm = FluentIterable.from(READ_ACTIONS)
          .transform(permissions.row(itemId)::get).filter(Objects::nonNull);
      // CollectEvalContext.collect turns the remaining expressions into the role set that is
      // stored as this item's read roles.
      _itemReadRoleDAO.setReadRoles(itemId,
          CollectEvalContext.collect(perm));
    }
    // Posted once, after every item has been written; it is also posted when items is empty.
    _eventBus.post(new ItemVisibilitiesChangedEvent(items));
  }

  @Override
  public void setReadRoles(final ItemId itemId, final Set<? extends Role> roles) {
    // Stores the given roles directly, without consulting permissions and without posting a
    // visibility event.
    _itemReadRoleDAO.setReadRoles(itemId, roles);
  }
}
