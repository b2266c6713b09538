/*
 * Resolves authorization data for the drive in two ways. filterRoles checks which person-to-role
 * assignments actually hold, asking the role DAO about item roles and the permission service about
 * static and user group roles. loadPermissions builds, for each requested item and static action,
 * a boolean role expression saying who may perform it. It first gathers conversation visibilities,
 * dependent items and stored rights, then evaluates each item through ItemVisitor, which reads the
 * shared visibility map and rights table. Pairs that yield no expression are left out of the
 * returned table.
 */
package de.braretix.drive.business.authorization.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.business.authorization.AuthorizationService;
import de.braretix.drive.business.authorization.RoleExprConverter;
import de.braretix.drive.business.authorization.item.DependentItem;
import de.braretix.drive.business.authorization.item.FileItem;
import de.braretix.drive.business.authorization.item.FileVersionItem;
import de.braretix.drive.business.authorization.item.FolderItem;
import de.braretix.drive.business.authorization.item.FolderVersionItem;
import de.braretix.drive.business.authorization.item.Item;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.authorization.model.AllRole;
import de.braretix.drive.common.authorization.model.ItemRole;
import de.braretix.drive.common.authorization.model.ProfileRole;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.authorization.model.StaticRole;
import de.braretix.drive.common.authorization.model.SubtypeAction;
import de.braretix.drive.common.authorization.model.UserGroupRole;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.authorization.ChatVisibilityDAO;
import de.braretix.drive.persistence.authorization.ItemActionDAO;
import de.braretix.drive.persistence.authorization.PersonRoleDAO;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.ornot.BoolExpr;
import de.braretix.ornot.BoolExprs;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of AuthorizationService.
 */
@ParametersAreNonnullByDefault
@Service
public class AuthorizationServiceImpl implements AuthorizationService
{
  /**
   * Returns null for every action, so any item visited to this function gets no entry from
   * loadPermissions, which drops null expressions.
   */
  private static final Function<? super StaticAction, BoolExpr<Role>> ALL_FALSE = Functions.constant(null);

  /**
   * Supplies, per conversation id, the persons who can see that conversation.
   */
  @VisibleForTesting
  final ChatVisibilityDAO _chatVisibilityDAO;

  @VisibleForTesting
  final PersonRoleDAO _roleDao;

  /**
   * Reads stored item actions, whose raw values RoleExprConverter turns into role expressions.
   */
  @VisibleForTesting
  final ItemActionDAO _itemActionDAO;

  @VisibleForTesting
  final ItemDAO _itemDAO;

  @VisibleForTesting
  final PermissionRequestConnector _permissionRequestConnector;

  /**
   * Create a new authorization service instance for checking permissions.
   *
   * @param chatVisibilityDAO
   *          DAO class to look up chat visibilities.
   * @param roleDao
   *          DAO class to look up roles.
   * @param itemActionDAO
   *          DAO class to look up global permissions per item.
   * @param itemDAO
   *          DAO class to look up dependent items.
   * @param permissionRequestConnector
   *          access permission roles
   */
  @Autowired
  public AuthorizationServiceImpl(ChatVisibilityDAO chatVisibilityDAO,
    PersonRoleDAO roleDao, ItemActionDAO itemActionDAO,
    ItemDAO itemDAO, PermissionRequestConnector permissionRequestConnector) {
    _chatVisibilityDAO = chatVisibilityDAO;
    _roleDao = roleDao;
    _itemActionDAO = itemActionDAO;
    _itemDAO = itemDAO;
    _permissionRequestConnector = permissionRequestConnector;
  }

  /**
   * Matches ids whose type, read through ItemId.GET_TYPE, equals the given type.
   */
  @Nonnull
  private static Predicate<ItemId> byTypeFilter(ItemType type) {
    return Predicates.compose(Predicates.equalTo(type), ItemId.GET_TYPE);
  }

  /**
   * Keeps an entry (person, role) only when it is confirmed. An item role must come back from the
   * role DAO for the same person, and a profile role must belong to that very person. User group
   * and static roles must be returned by the permission service for the person's permission role,
   * and the all role is always kept. Only item roles go to the DAO, and only static and user group
   * roles go to the permission service.
   */
  @Override
  public ImmutableSetMultimap<PersonId, Role> filterRoles(
      final SetMultimap<PersonId, Role> rolesPerPerson) {

    final ImmutableSetMultimap<PersonId, Role> fromDb =
        _roleDao.hasRoles(Multimaps.filterValues(rolesPerPerson, ItemRole.class::isInstance));
    final ImmutableSetMultimap<de.braretix.permission.client.model.Role, de.braretix.permission.client.model.Role> fromPermission =
        _permissionRequestConnector.filterRoles(permissionRolesPerProfileRole(rolesPerPerson));
    return rolesPerPerson.entries()
        .stream()
        .filter(e -> e.getValue().accept(new Role.Visitor<Boolean>() {
          @Nonnull
          private PersonId personId() {
            return e.getKey();
          }

          @Nonnull
          public Boolean isResolvedByPermission(@Nonnull final de.braretix.permission.client.model.Role role) {
            // The permission service answers keyed by the person's permission role, matching how
            // permissionRolesPerProfileRole built the request.
            return fromPermission.containsEntry(personId().asPermissionRole(), role);
          }

          @Override
          public Boolean visit(ItemRole itemRole) {
            // Compares the whole (person, role) entry, so an item role the DAO confirms for a
            // different person does not count.
            return fromDb.entries().contains(e);
          }

          @Override
          public Boolean visit(ProfileRole profileRole) {
            return profileRole.getPersonId().equals(personId());
          }

          @Override
          public Boolean visit(UserGroupRole userGroupRole) {
            return isResolvedByPermission(userGroupRole.asPermissionRole());
          }

          @Override
          public Boolean visit(StaticRole staticRole) {
            return isResolvedByPermission(staticRole.asPermissionRole());
          }

          @Override
          public Boolean visit(AllRole allRole) {
            return true;
          }
        }))
        .collect(ImmutableSetMultimap.toImmutableSetMultimap(Map.Entry::getKey, Map.Entry::getValue));
  }

  /**
   * Builds the permission service request by mapping each person's permission role to the
   * permission roles of their static and user group roles. Every other role kind yields an empty
   * Optional and adds nothing, so persons with no such role are not keys.
   */
  @Nonnull
  private static ImmutableSetMultimap<de.braretix.permission.client.model.Role, de.braretix.permission.client.model.Role> permissionRolesPerProfileRole(
      final SetMultimap<PersonId, Role> rolesPerPerson) {
    final ImmutableSetMultimap.Builder<de.braretix.permission.client.model.Role, de.braretix.permission.client.model.Role> result = ImmutableSetMultimap
        .builder();
    rolesPerPerson.forEach((person, role) -> role.accept(new Role.DefaultVisitor<Optional<de.braretix.permission.client.model.Role>>() {
      @Override
      public Optional<de.braretix.permission.client.model.Role> visitDefault(Role nonPermissionRole) {
        return Optional.empty();
      }

      @Override
      public Optional<de.braretix.permission.client.model.Role> visit(StaticRole staticRole) {
        return Optional.of(staticRole.asPermissionRole());
      }

      @Override
      public Optional<de.braretix.permission.client.model.Role> visit(UserGroupRole userGroupRole) {
        return Optional.of(userGroupRole.asPermissionRole());
      }
    }).ifPresent(permissionRole -> result.put(person.asPermissionRole(), permissionRole)));
    return result.build();
  }

  /**
   * @param itemsPerAction
   *          list of actions per item for which global rights should be
   *          considered.
   * @param dependentItems
   *          all dependent items for which the global rights have to be
   *          considered to resolve their rights
   * @return set of global rights per item. Only contains the entries where
   *         rights were explicitly set in the DB. Other items do not appear in
   *         the returned table.
   */
  @Nonnull
  private Table<ItemId, StaticAction, BoolExpr<Role>> loadRightsFromDB(
      SetMultimap<ItemId, StaticAction> itemsPerAction, ImmutableMap<ItemId, DependentItem> dependentItems) {
    // Collects every (item, action) the DAO must read, so one getItemActions call serves all
    // requested items and their parents.
    final ImmutableSetMultimap.Builder<ItemId, Action> load = ImmutableSetMultimap.builder();
    // add item type specific rights of parent containers
    for (final DependentItem item : dependentItems.values()) {
      final Optional<ItemId> parent = item.getParent().toJavaUtil();
      if (parent.isPresent()) {
        for (final StaticAction action : itemsPerAction.get(item.getId())) {
          // A child's right may be stored on its parent under a SubtypeAction naming the child's
          // type. For example, action A on item X of type T with parent P also reads (P,
          // SubtypeAction(T, A)).
          load.put(parent.get(), new SubtypeAction(item.getId().getType(), action));
        }
      }
    }
    // add global rights
    load.putAll(Multimaps.filterKeys(itemsPerAction, ItemTypePredicates.STORED_IN_DB.forIds()));

    // Converts each stored value into a role expression through a transformed view of the DAO
    // result.
    final Table<ItemId, Action, BoolExpr<Role>> result = Tables.transformValues(
        _itemActionDAO.getItemActions(load.build()), RoleExprConverter.INSTANCE);
    final ImmutableTable.Builder<ItemId, StaticAction, BoolExpr<Role>> builder = ImmutableTable.builder();
    // Walks the requested pairs rather than the loaded ones, so parent SubtypeAction rows never
    // appear in the result under their own key.
    for (final Map.Entry<ItemId, StaticAction> e : itemsPerAction.entries()) {
      final ItemId itemId = e.getKey();
      final StaticAction action = e.getValue();

      // this is what we really were looking for
      BoolExpr<Role> res = result.get(itemId, action);
      // but if we don't have something concrete, perhaps
      // we have rights on the parent
      final DependentItem dependentItem = dependentItems.get(itemId);
      if (dependentItem != null) {
        final BoolExpr<Role> other = result.get(dependentItem.getParent().orNull(),
            new SubtypeAction(itemId.getType(), action));

        // If only a direct or only a parent right exists, that one is used alone. If both exist,
        // they are ORed so either grants access: direct e1 and parent e2 give e1 OR e2.
        if (res == null) {
          res = other;
        } else if (other != null) {
          res = BoolExprs.or(res, other);
        }
      }

      // Pairs with neither a direct nor a parent right get no entry rather than a false
      // expression.
      if (res != null) {
        builder.put(itemId, action, res);
      }
    }
    return builder.build();
  }

  @Nonnull
  private ImmutableMap<ItemId, DependentItem> loadDependentItems(SetMultimap<ItemId, StaticAction> itemsPerAction) {
    // Only ids of a dependent item type are loaded; their item data comes from one DAO call and is
    // paired with each id.
    final Set<ItemId> dependentItemIds = Sets.filter(itemsPerAction.keySet(), ItemTypePredicates.DEPENDENT_ITEM.forIds());
    final ImmutableMap<ItemId, ItemBO> items = _itemDAO.getItems(dependentItemIds);
    return FluentIterable.from(dependentItemIds).toMap(id -> new DependentItem(id, items.get(id)));
  }

  @Nonnull
  @VisibleForTesting
  ImmutableSetMultimap<ItemId, PersonId> getChatVisibilities(Set<ItemId> items) {
    // Only conversation ids are passed, so the DAO is never asked about other item types.
    return _chatVisibilityDAO.getConversationVisibilities(
        Sets.filter(items, byTypeFilter(ItemType.CONVERSATION)));
  }

  /**
   * The dependent items must be loaded before the rights, because loadRightsFromDB uses them to
   * find parent rights. The visitor must also receive both the visibilities and the rights before
   * any item is visited.
   */
  @Override
  public ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> loadPermissions(SetMultimap<ItemId, StaticAction> itemsPerAction) {
    final ImmutableSetMultimap<ItemId, PersonId> visibilities = getChatVisibilities(itemsPerAction.keySet());
    final ImmutableMap<ItemId, DependentItem> dependentItems = loadDependentItems(itemsPerAction);
    final Table<ItemId, StaticAction, BoolExpr<Role>> rights = loadRightsFromDB(itemsPerAction, dependentItems);
    final ItemVisitor itemVisitor = new ItemVisitor(visibilities, rights);
    final ImmutableTable.Builder<ItemId, StaticAction, BoolExpr<Role>> result = ImmutableTable.builder();
    for (Map.Entry<ItemId, StaticAction> entry : itemsPerAction.entries()) {
      final ItemId itemId = entry.getKey();
      final StaticAction action = entry.getValue();
      final DependentItem dependentItem = dependentItems.get(itemId);
      // Ids loaded as dependent items are visited as such; every other id is wrapped in a plain
      // Item.
      final AuthorizationItem<?> item = dependentItem != null ? dependentItem : new Item(itemId, false);
      // The visitor returns a function from action to expression for this item, applied here to
      // the single requested action.
      BoolExpr<Role> r = item.accept(itemVisitor).apply(action);
      if (r != null) {
        result.put(itemId, action, r);
      }
    }
    return result.build();
  }

  public ImmutableSetMultimap<Role, PersonId> getPersonWithRoles(final Set<? extends Role> roles) {
    return _roleDao.getPersonWithRoles(roles);
  }

  /**
   * Default answers for action visitors: each of these four actions maps to a constant false
   * expression unless overridden, so an implementation can grant just one action.
   */
  private interface ActionVisitor extends StaticAction.Visitor<BoolExpr<Role>> {
    @Override
    default BoolExpr<Role> visitShareManage() {
      return BoolExprs.falseExpr();
    }

    @Override
    default BoolExpr<Role> visitDocumentRead() {
      return BoolExprs.falseExpr();
    }

    @Override
    default BoolExpr<Role> visitDocumentWrite() {
      return BoolExprs.falseExpr();
    }

    @Override
    default BoolExpr<Role> visitDocumentReadPrivate() {
      return BoolExprs.falseExpr();
    }
  }

  /**
   * Maps each kind of authorization item to a function from static action to role expression. It
   * uses the visibilities and rights captured when loadPermissions created it, and a null result
   * means no entry.
   */
  @ParametersAreNonnullByDefault
  private static final class ItemVisitor implements AuthorizationItem.Visitor {
    private final ImmutableSetMultimap<ItemId, PersonId> _visibilities;
    private final Table<ItemId, StaticAction, BoolExpr<Role>> _rights;

    public ItemVisitor(
        final ImmutableSetMultimap<ItemId, PersonId> visibilities,
        final Table<ItemId, StaticAction, BoolExpr<Role>> rights) {
      _visibilities = visibilities;
      _rights = rights;
    }

    @Override
    public Function<? super StaticAction, BoolExpr<Role>> visitFileVersion(FileVersionItem item) {
      return ALL_FALSE;
    }

    @Override
    public Function<? super StaticAction, BoolExpr<Role>> visitFolderVersion(FolderVersionItem item) {
      return ALL_FALSE;
    }

    /**
     * ORs one variable per person who can see the conversation; for example, persons p1 and p2
     * give var(profile role p1) OR var(profile role p2).
     */
    @Nonnull
    private BoolExpr<Role> isItemVisible(Item item) {
      return BoolExprs.or(_visibilities.get(item.getId()).stream()
          .map(ProfileRole::valueOf)
          .map(BoolExprs::var));
    }

    /**
     * Only document read depends on visibility; share manage, document write and private read stay
     * false through the ActionVisitor defaults.
     */
    @Override
    public ActionVisitor visitConversation(final Item item) {
      return new ActionVisitor() {
        @Override
        public BoolExpr<Role> visitDocumentRead() {
          return isItemVisible(item);
        }
      };
    }

    @Override
    public Function<? super StaticAction, BoolExpr<Role>> visitFile(FileItem fileItem) {
      return ALL_FALSE;
    }

    @Override
    public Function<? super StaticAction, BoolExpr<Role>> visitFolder(FolderItem folderItem) {
      return ALL_FALSE;
    }

    /**
     * Returns the stored expression for this id and action, or null when none was stored.
     */
    @Override
    public Function<StaticAction, BoolExpr<Role>> visitItem(final Item item) {
      return new NullPermeableFunction<StaticAction, BoolExpr<Role>>() {
        @Override
        protected BoolExpr<Role> applySafe(StaticAction input) {
          return _rights.get(item.getId(), input);
        }
      };
    }

    /**
     * Needs no parent lookup here, since loadRightsFromDB already ORed any parent rights into the
     * table.
     */
    @Override
    public Function<? super StaticAction, BoolExpr<Role>> visitDependentItem(final DependentItem item) {
      return new NullPermeableFunction<StaticAction, BoolExpr<Role>>() {
        @Override
        protected BoolExpr<Role> applySafe(StaticAction input) {
          return _rights.get(item.getId(), input);
        }
      };
    }
  }
}
