/*
 * Decides which roles and rights hold for people and items. filterRoles keeps a person-role pair
 * only if it holds: item roles are checked in the database through PersonRoleDAO, and static,
 * user-group and tenant roles are checked by the permission service through the connector. A
 * profile role holds only for its own person, and an all-role holds for everyone. loadPermissions
 * loads a role expression for each item and action in a fixed order: it wraps dependent items,
 * replaces delete with write, reads rights from the database, and then lets ItemVisitor pick the
 * expression per item. getPersonWithRoles passes the query straight to the DAO.
 */
package de.braretix.drive.business.authorization.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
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
import de.braretix.drive.business.authorization.item.ItemTypePredicates;
import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.authorization.model.Action;
import de.braretix.drive.common.authorization.model.AllRole;
import de.braretix.drive.common.authorization.model.ItemRole;
import de.braretix.drive.common.authorization.model.ProfileRole;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.authorization.model.StaticRole;
import de.braretix.drive.common.authorization.model.SubtypeAction;
import de.braretix.drive.common.authorization.model.TenantRole;
import de.braretix.drive.common.authorization.model.UserGroupRole;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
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

@Service
@ParametersAreNonnullByDefault
public class AuthorizationServiceImpl implements AuthorizationService {

   /**
    * Returns null for every action, and loadPermissions leaves null results out of its table, so
    * no item visited with this function gets any entry.
    */
   private static final Function<? super StaticAction, BoolExpr<Role>> ALL_FALSE = Functions.constant(null);

   /**
    * The fields are package-visible so tests can reach the collaborators injected through the
    * constructor.
    */
   @VisibleForTesting
   final PersonRoleDAO _roleDao;

   @VisibleForTesting
   final ItemActionDAO _itemActionDAO;

   @VisibleForTesting
   final ItemDAO _itemDAO;

   @VisibleForTesting
   final PermissionRequestConnector _permissionRequestConnector;

   @VisibleForTesting
   final FeatureToggleProvider _featureToggleProvider;

   /**
    * Standard constructor
    *
    * @param roleDao
    * @param itemActionDAO
    * @param itemDAO
    * @param permissionRequestConnector
    * @param featureToggleProvider
    */
   @Autowired
   public AuthorizationServiceImpl(final PersonRoleDAO roleDao, final ItemActionDAO itemActionDAO, final ItemDAO itemDAO,
         final PermissionRequestConnector permissionRequestConnector, final FeatureToggleProvider featureToggleProvider) {
      _roleDao = roleDao;
      _itemActionDAO = itemActionDAO;
      _itemDAO = itemDAO;
      _permissionRequestConnector = permissionRequestConnector;
      _featureToggleProvider = featureToggleProvider;
   }

   @Override
   public ImmutableSetMultimap<PersonId, Role> filterRoles(final SetMultimap<PersonId, Role> rolesPerPerson) {
      // Only ItemRole values are sent to the database, through a filtered view of the input, so
      // fromDb can only ever hold item-role entries.
      final ImmutableSetMultimap<PersonId, Role> fromDb = _roleDao.hasRoles(Multimaps.filterValues(rolesPerPerson, ItemRole.class::isInstance));
      // One batched request covers every static, user-group and tenant role. It is keyed by each
      // person's permission role, which is why isResolvedByPermission looks entries up by
      // personId().asPermissionRole().
      final ImmutableSetMultimap<de.braretix.permission.client.model.Role,
            de.braretix.permission.client.model.Role> fromPermission = _permissionRequestConnector.filterRoles(permissionRolesPerProfileRole(rolesPerPerson));
      // Each input entry is kept only when the visitor for its role returns true. For example, a
      // ProfileRole of person A listed under key A is kept, but the same role listed under key B
      // is dropped.
      return rolesPerPerson.entries().stream().filter(e -> e.getValue().accept(new Role.Visitor<Boolean>() {

         @Nonnull
         private PersonId personId() {
            return e.getKey();
         }

         @Nonnull
         public Boolean isResolvedByPermission(@Nonnull final de.braretix.permission.client.model.Role role) {
            return fromPermission.containsEntry(personId().asPermissionRole(), role);
         }

         @Override
         public Boolean visit(final ItemRole itemRole) {
            // The whole entry, person and role together, must be returned by the DAO. The same
            // item role held by a different person does not count.
            return fromDb.entries().contains(e);
         }

         @Override
         public Boolean visit(final ProfileRole profileRole) {
            return profileRole.getPersonId().equals(personId());
         }

         @Override
         public Boolean visit(final UserGroupRole userGroupRole) {
            return isResolvedByPermission(userGroupRole.asPermissionRole());
         }

         @Override
         public Boolean visit(final StaticRole staticRole) {
            return isResolvedByPermission(staticRole.asPermissionRole());
         }

         @Nonnull
         @Override
         public Boolean visit(final TenantRole tenantRole) {
            return isResolvedByPermission(tenantRole.asPermissionRole());
         }

         @Override
         public Boolean visit(final AllRole allRole) {
            // An all-role is kept for every person without any lookup.
            return Boolean.TRUE;
         }
      })).collect(ImmutableSetMultimap.toImmutableSetMultimap(Map.Entry::getKey, Map.Entry::getValue));
   }

   /**
    * Converts the input into permission-client roles keyed by each person's permission role. Every
    * role kind other than static, user-group and tenant falls through to visitDefault and is left
    * out.
    */
   @Nonnull
   private static ImmutableSetMultimap<de.braretix.permission.client.model.Role,
         de.braretix.permission.client.model.Role> permissionRolesPerProfileRole(
         final SetMultimap<PersonId, Role> rolesPerPerson) {
      final ImmutableSetMultimap.Builder<de.braretix.permission.client.model.Role,
            de.braretix.permission.client.model.Role> result = ImmutableSetMultimap.builder();
      rolesPerPerson.forEach((person, role) -> role.accept(new Role.DefaultVisitor<Optional<de.braretix.permission.client.model.Role>>() {
         @Override
         public Optional<de.braretix.permission.client.model.Role> visitDefault(final Role nonPermissionRole) {
            return Optional.empty();
         }

         @Override
         public Optional<de.braretix.permission.client.model.Role> visit(final StaticRole staticRole) {
            return Optional.of(staticRole.asPermissionRole());
         }

         @Override
         public Optional<de.braretix.permission.client.model.Role> visit(final UserGroupRole userGroupRole) {
            return Optional.of(userGroupRole.asPermissionRole());
         }

         @Override
         public Optional<de.braretix.permission.client.model.Role> visit(final TenantRole tenantRole) {
            return Optional.of(tenantRole.asPermissionRole());
         }
      }).ifPresent(permissionRole -> result.put(person.asPermissionRole(), permissionRole)));
      return result.build();
   }

   /**
    * This method loads the rights per itemId and action from database
    *
    * @param itemsPerAction rights to be checked for the given items
    * @param dependentItems dependent items, whose rights are looked up at their parent
    * @return role expression per itemId and action
    */
   @Nonnull
   private Table<ItemId, StaticAction, BoolExpr<Role>> loadRightsFromDB(
         final SetMultimap<ItemId, StaticAction> itemsPerAction,
         final ImmutableMap<ItemId, DependentItem> dependentItems) {
      // The load request holds Action rather than StaticAction, because lookups at a parent use
      // SubtypeAction keys.
      final ImmutableSetMultimap.Builder<ItemId, Action> load = ImmutableSetMultimap.builder();

      // this adds all subtypeactions for dependant items
      for (final DependentItem item : dependentItems.values()) {
         Optional<ItemId> parent = item.getParent().toJavaUtil();
         // A dependent item without a parent adds no subtype lookup, so it can only get rights
         // from its own row.
         if (parent.isPresent()) {
            for (StaticAction action : itemsPerAction.get(item.getId())) {
               // For example, a dependent item of type T that asks for DOCUMENT_READ under parent
               // P adds (P, SubtypeAction(T, DOCUMENT_READ)) to the request.
               load.put(parent.get(), new SubtypeAction(item.getId().getType(), action));
            }
         }
      }

      // this adds rights for items stored in the database
      load.putAll(Multimaps.filterKeys(itemsPerAction, ItemTypePredicates.STORED_IN_DB.forIds()));

      // All rights come from a single DAO call. Tables.transformValues gives a view that runs
      // RoleExprConverter on the stored values whenever they are read.
      Table<ItemId, Action, BoolExpr<Role>> result = Tables.transformValues(_itemActionDAO.getItemActions(load.build()), RoleExprConverter.INSTANCE);
      final ImmutableTable.Builder<ItemId, StaticAction, BoolExpr<Role>> builder = ImmutableTable.builder();
      for (final Map.Entry<ItemId, StaticAction> e : itemsPerAction.entries()) {
         final ItemId itemId = e.getKey();
         final StaticAction action = e.getValue();
         // The item's own row is preferred. The parent's subtype row is used only when the item
         // has no row of its own.
         BoolExpr<Role> res = result.get(itemId, action);
         DependentItem dependentItem = dependentItems.get(itemId);
         if (res == null && dependentItem != null) {
            if (dependentItem.getParent().isPresent()) {
               final BoolExpr<Role> other = result.get(dependentItem.getParent().orNull(), new SubtypeAction(itemId.getType(), action));
               if (other != null) {
                  res = other;
               }
            }
         }
         // Pairs without any expression are left out, so callers must treat a missing cell as "no
         // rule loaded".
         if (res != null) {
            builder.put(itemId, action, res);
         }
      }

      return builder.build();
   }

   /**
    * Generates a map with {@link DependentItem} objects for the given map
    *
    * @param itemsPerAction items to check the permissions
    * @return map {@link DependentItem} per {@link ItemId}
    */
   @Nonnull
   private ImmutableMap<ItemId, DependentItem> loadDependentItems(final SetMultimap<ItemId, StaticAction> itemsPerAction) {
      // Sets.filter returns a live view of the key set, which holds only the ids that the
      // DEPENDENT_ITEM predicate accepts.
      final Set<ItemId> dependentItemIds = Sets.filter(itemsPerAction.keySet(), ItemTypePredicates.DEPENDENT_ITEM.forIds());
      // One DAO call covers every dependent id. An id the DAO does not return gets null as its
      // ItemBO when the DependentItem is built below.
      ImmutableMap<ItemId, ItemBO> items = _itemDAO.getItems(dependentItemIds);
      // toMap keeps the iteration order of the ids, and it fails on duplicate keys, which cannot
      // occur here because the ids come from a key set.
      return FluentIterable.from(dependentItemIds).toMap(itemId -> new DependentItem(itemId, items.get(itemId)));
   }

   @Override
   public ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> loadPermissions(
         final SetMultimap<ItemId, StaticAction> itemsPerAction) {
      // Dependent items are resolved first, because the database load needs their parents.
      final ImmutableMap<ItemId, DependentItem> dependentItems = loadDependentItems(itemsPerAction);

      // CHECKSTYLE.OFF: CyclomaticComplexity
      final ImmutableSetMultimap.Builder<ItemId, StaticAction> actionsToLoadBuilder = ImmutableSetMultimap.builder();
      // Delete is decided by write rights, so only DOCUMENT_WRITE is requested for it. If an item
      // asks for both delete and write, the set multimap keeps a single write entry.
      itemsPerAction.forEach((itemId, action) -> {
         if (action == StaticAction.DOCUMENT_DELETE){
            // we need documentwrite rights to decide documentdelete
            actionsToLoadBuilder.put(itemId, StaticAction.DOCUMENT_WRITE);
         } else {
            actionsToLoadBuilder.put(itemId, action);
         }
      });
      // CHECKSTYLE.ON: CyclomaticComplexity

      final Table<ItemId, StaticAction, BoolExpr<Role>> rights = loadRightsFromDB(actionsToLoadBuilder.build(),
            dependentItems);
      // The visitor reads the loaded table and later maps DOCUMENT_DELETE back onto the write row.
      final ItemVisitor itemVisitor = new ItemVisitor(rights);
      final ImmutableTable.Builder<ItemId, StaticAction, BoolExpr<Role>> result = ImmutableTable.builder();

      for (final Map.Entry<ItemId, StaticAction> entry : itemsPerAction.entries()) {

         final ItemId itemId = entry.getKey();
         final StaticAction action = entry.getValue();
         final DependentItem dependentItem = dependentItems.get(itemId);
         // An id without a DependentItem is wrapped in a plain Item. The visit method that Item
         // reaches decides whether loaded rights are used at all.
         final AuthorizationItem<?> item = dependentItem != null ? dependentItem : new Item(itemId, false);

         // The result is null either when the item kind gets ALL_FALSE or when no right was loaded
         // for that pair.
         final BoolExpr<Role> r = item.accept(itemVisitor).apply(action);

         // Null results are skipped, because ImmutableTable.Builder rejects null values.
         if (r != null) {
            result.put(itemId, action, r);
         }
      }

      return result.build();
   }

   @Override
   public ImmutableSetMultimap<Role, PersonId> getPersonWithRoles(final Set<? extends Role> roles) {
      // Passes the query straight to the role DAO with no filtering.
      return _roleDao.getPersonWithRoles(roles);
   }

   /**
    * Turns each item kind into a function from action to expression. Files, folders, their
    * versions, conversations and chats get ALL_FALSE, while plain and dependent items read the
    * loaded rights table.
    */
   @ParametersAreNonnullByDefault
   private static final class ItemVisitor implements AuthorizationItem.Visitor<Function<? super StaticAction, BoolExpr<Role>>> {

      private final Table<ItemId, StaticAction, BoolExpr<Role>> _rights;

      public ItemVisitor(final Table<ItemId, StaticAction, BoolExpr<Role>> rights) {
         _rights = rights;
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitFileVersion(final FileVersionItem item) {
         return ALL_FALSE;
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitFolderVersion(final FolderVersionItem item) {
         return ALL_FALSE;
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitConversation(final Item item) {
         return ALL_FALSE;
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitChat(final Item item) {
         return ALL_FALSE;
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitFile(final FileItem fileItem) {
         return ALL_FALSE;
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitFolder(final FolderItem folderItem) {
         return ALL_FALSE;
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitItem(final Item item) {
         return visitItemId(item.getId());
      }

      @Override
      public Function<? super StaticAction, BoolExpr<Role>> visitDependentItem(final DependentItem item) {
         return visitItemId(item.getId());
      }

      @Nonnull
      private Function<? super StaticAction, BoolExpr<Role>> visitItemId(final ItemId itemId) {
         return new NullPermeableFunction<StaticAction, BoolExpr<Role>>() {
            // CHECKSTYLE.OFF: NeedBraces|LineLength
            @Override
            protected BoolExpr<Role> applySafe(final StaticAction input) {
               // This mirrors the load step, which requested DOCUMENT_WRITE in place of
               // DOCUMENT_DELETE. Without this swap, delete would find no row.
               StaticAction actionToUse = input == StaticAction.DOCUMENT_DELETE ? StaticAction.DOCUMENT_WRITE : input;
               return _rights.get(itemId, actionToUse);
            }
            // CHECKSTYLE.ON: NeedBraces|LineLength
         };
      }
   }

   /**
    * Every action defaults to a false expression, except delete, which follows write.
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

      @Override
      default BoolExpr<Role> visitDocumentDelete() {
         // Because delete calls visitDocumentWrite, an implementation that overrides write changes
         // the answer for delete as well.
         return visitDocumentWrite();
      }

      @Override
      default BoolExpr<Role> visitDocumentDeleteByOwner() {
         return BoolExprs.falseExpr();
      }
   }

}
