/*
 * Decides for a batch of authorization keys whether each person may perform each action on each
 * resource. All resource ids are gathered and their item paths loaded in one item-service call.
 * Every ItemId on those paths becomes a person-role/item-role pair, and one permission-connector
 * call reports which pairs are granted. Each key is then judged against its own path. An empty
 * path, or one with a deleted item, gives RESOURCE_NOT_FOUND. Otherwise the key is OK if any item
 * on the path grants the action.
 */
package de.braretix.drive.business.authorization.impl;

import static com.google.common.collect.ImmutableMap.toImmutableMap;
import static java.lang.Boolean.FALSE;
import static java.util.Objects.requireNonNull;
import static java.util.function.Function.identity;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.business.authorization.AuthorizationItem.DefaultVisitor;
import de.braretix.drive.business.authorization.AuthorizationKey;
import de.braretix.drive.business.authorization.AuthorizationResolver;
import de.braretix.drive.business.authorization.AuthorizationResult;
import de.braretix.drive.business.authorization.ItemService;
import de.braretix.drive.business.authorization.item.FileItem;
import de.braretix.drive.business.authorization.item.Item;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Set;

import org.apache.curator.shaded.com.google.common.base.Predicates;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthorizationResolverImpl implements AuthorizationResolver {

  private final ItemService _itemService;
  private final PermissionRequestConnector _permissionRequestConnector;

  @Autowired
  public AuthorizationResolverImpl(ItemService itemService, PermissionRequestConnector permissionRequestConnector) {
    _itemService = itemService;
    _permissionRequestConnector = permissionRequestConnector;
  }

  @Override
  public <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> resolveAllowedActions(Set<AuthorizationKey<I>> authorizationKeys) {
    // A key without an id adds nothing here, because its asSet is empty. Keys naming the same
    // resource collapse into one id.
    ImmutableSet<? extends I> ids = FluentIterable.from(authorizationKeys).transformAndConcat(key -> key.getId().asSet()).toSet();

    // Each id maps to the list of items on its path. Calling get for an id with no entries returns
    // an empty list.
    ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items = _itemService.loadItems(ids);

    // The key is the person's permission role and the value is the item role to test. The set
    // multimap drops duplicate pairs when several keys share path items.
    ImmutableSetMultimap.Builder<Role, Role> shareActions = new ImmutableSetMultimap.Builder<>();
    for (AuthorizationKey<?> authorizationKey : authorizationKeys) {
      if (!authorizationKey.getId().isPresent()) {
        continue;
      }
      // requireNonNull only satisfies nullness checking, since presence was tested just above.
      ImmutableList<AuthorizationItem<?>> path = items.get(requireNonNull(authorizationKey.getId().orNull()));
      // Only path entries whose id is an ItemId produce a role to check. Example: a READ key whose
      // path holds a folder and a file, both with ItemIds, adds two pairs: (person role, READ role
      // of the folder) and (person role, READ role of the file).
      path.stream()
          .map(AuthorizationItem::getId)
          .filter(ItemId.class::isInstance)
          .map(ItemId.class::cast)
          .forEach(itemId -> shareActions.put(authorizationKey.getPersonId().asPermissionRole(), roleForPermission(authorizationKey, itemId)));
    }
    // One remote call answers every collected pair. The returned multimap keeps only the granted
    // pairs, under the same person-role keys.
    ImmutableSetMultimap<Role, Role> sharePermissions = _permissionRequestConnector.filterRoles(shareActions.build());
    // Every key in the input set gets its own entry, computed from the shared items and granted
    // pairs.
    return authorizationKeys.stream().collect(toImmutableMap(identity(), authKey -> getAuthorizationResult(items, sharePermissions, authKey)));
  }

  private static <I extends AbstractId<?>> AuthorizationResult getAuthorizationResult(ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items, ImmutableSetMultimap<Role, Role> sharePermissions, AuthorizationKey<I> authKey) {
    I id = authKey.getId().orNull();
    var path = items.get(id);
    // A deleted item anywhere on the path hides the resource. The result is then
    // RESOURCE_NOT_FOUND rather than NOT_ALLOWED, even if another item would grant the action.
    if (path.isEmpty() || Iterables.tryFind(path, AuthorizationItem::isDeleted).isPresent()) {
      return AuthorizationResult.RESOURCE_NOT_FOUND;
    }
    // A single granting item on the path is enough. Item kinds without their own visit method fall
    // back to visitDefault and grant nothing.
    boolean allowed = path.stream().anyMatch(pathItem -> pathItem.accept(new DefaultVisitor<Boolean>() {
      @Override
      public Boolean visitDefault(AuthorizationItem<?> item) {
        return FALSE;
      }

      @Override
      public Boolean visitItem(Item item) {
        // This is a lookup in the pre-fetched grants, with no remote call. It uses the same
        // roleForPermission mapping that built the request, so the two roles compare equal.
        return (sharePermissions.get(authKey.getPersonId().asPermissionRole())
            .contains(roleForPermission(authKey, item.getId())));
      }

      @Override
      public Boolean visitChat(Item thisItem) {
        // On a chat item, read access uses the same share check as an ordinary item.
        if (authKey.getAction() == StaticAction.DOCUMENT_READ) {
          return visitItem(thisItem);
        }
        // Owner deletion on a chat ignores share permissions entirely.
        if (authKey.getAction() == StaticAction.DOCUMENT_DELETE_BY_OWNER) {
          // allowed if the actor owns the current version of a file in the path
          return path.stream().filter(Predicates.instanceOf(FileItem.class))
              .anyMatch(d -> ((FileItem) d).getCurrentVersion().getOwner().equals(authKey.getPersonId()));
        }
        // A chat item refuses every other action, though another item on the path may still grant
        // it.
        return FALSE;
      }
    }));
    return allowed ? AuthorizationResult.OK : AuthorizationResult.NOT_ALLOWED;
  }

  /**
   * Example: DOCUMENT_WRITE on item X becomes Role.itemRole("WRITE", id of X).
   */
  private static Role roleForPermission(AuthorizationKey<?> authorizationKey, ItemId itemId) {
    String actionName = permissionActionName(authorizationKey);
    return Role.itemRole(actionName, itemId.getId());
  }

  private static String permissionActionName(AuthorizationKey<?> authorizationKey) {
    // This switch expression has no default, so it must name every StaticAction constant. A new
    // action will not compile until it is mapped here. Note that SHARE_MANAGE maps to "MANAGE",
    // not to its own name.
    return switch (authorizationKey.getAction()) {
      case DOCUMENT_READ -> "READ";
      case DOCUMENT_READ_PRIVATE -> "READ_PRIVATE";
      case DOCUMENT_WRITE -> "WRITE";
      case DOCUMENT_DELETE -> "DOCUMENT_DELETE";
      case DOCUMENT_DELETE_BY_OWNER -> "DOCUMENT_DELETE_BY_OWNER";
      case SHARE_MANAGE -> "MANAGE";
      case DOCUMENT_DOWNLOAD -> "DOCUMENT_DOWNLOAD";
    };
  }

}
