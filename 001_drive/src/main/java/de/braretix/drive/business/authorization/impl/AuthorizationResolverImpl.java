/*
 * Decides, for a batch of authorization keys (person, action and an optional id), whether each key
 * is allowed, not allowed or refers to a missing resource. All ids are resolved to item paths in
 * one call, and each path item is sent to one of two sources: legacy-permission items get role
 * expressions from the authorization service, and other items get share roles checked by the
 * permission connector. The expression table must be loaded first, because the workstream-author
 * and role lookups both scan its expressions for the variables they must supply. Each key then ORs
 * the expressions of its path, substitutes every role variable with a known truth value, and is OK
 * only if the result is true.
 */
package de.braretix.drive.business.authorization.impl;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.business.authorization.AuthorizationKey;
import de.braretix.drive.business.authorization.AuthorizationResolver;
import de.braretix.drive.business.authorization.AuthorizationResult;
import de.braretix.drive.business.authorization.AuthorizationService;
import de.braretix.drive.business.authorization.ItemService;
import de.braretix.drive.business.authorization.item.FileItem;
import de.braretix.drive.business.authorization.item.Item;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.authorization.model.StaticRole;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.ornot.BoolExpr;
import de.braretix.ornot.BoolExprs;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.shaded.com.google.common.base.Predicates;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class AuthorizationResolverImpl implements AuthorizationResolver
{
    /**
     * Collaborators used by resolveAllowedActions; the instance keeps no other state, so one call
     * never sees data from an earlier call.
     */
    private final AuthorizationService _authorizationService;
    private final ItemService _itemService;
    private final ChangeService _changeService;
    private final PermissionRequestConnector _permissionRequestConnector;

    @Autowired
    public AuthorizationResolverImpl(final AuthorizationService authorizationService, final ItemService itemService,
            final ChangeService changeService, final PermissionRequestConnector permissionRequestConnector)
    {
        _authorizationService = authorizationService;
        _itemService = itemService;
        _changeService = changeService;
        _permissionRequestConnector = permissionRequestConnector;
    }

    @Override
    public <I extends AbstractId<?>> ImmutableMap<AuthorizationKey<I>, AuthorizationResult> resolveAllowedActions(
        final Set<AuthorizationKey<I>> authorizationKeys)
    {
        // Collects the ids of all keys so the items are loaded in one batch; a key with an absent
        // id contributes nothing here.
        final ImmutableSet<? extends I> ids = FluentIterable.from(authorizationKeys)
            .transformAndConcat(key -> key.getId().asSet())
            .toSet();
        final ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items = _itemService.loadItems(ids);
        final ImmutableSetMultimap.Builder<Role, Role> shareActions = ImmutableSetMultimap.builder();
        final ImmutableSetMultimap.Builder<ItemId, StaticAction> itemActions = ImmutableSetMultimap.builder();
        for (final AuthorizationKey<?> authorizationKey : authorizationKeys)
        {
            // A key without an id looks up null, which yields an empty list from the immutable
            // multimap, so that key adds no requests.
            final ImmutableList<AuthorizationItem<?>> path = items.get(authorizationKey.getId().orNull());
            // Only ItemId entries on the path are sorted into the two request builders; other id
            // types rely only on the expression table in getAuthorizationResult.
            path.stream()
                .map(AuthorizationItem::getId)
                .filter(ItemId.class::isInstance)
                .map(ItemId.class::cast)
                .forEach(itemId -> {
                    if (itemId.getType().usesLegacyPermissions())
                    {
                        // Legacy items are queried per item and action; the expression for each
                        // pair is fetched in the single loadPermissions call below.
                        itemActions.put(itemId, authorizationKey.getAction());
                    }
                    else
                    {
                        // Share-based items are checked as a pair of the person's permission role
                        // and an item role built from the action name; an action without a mapping
                        // throws here, before any remote call.
                        shareActions.put(authorizationKey.getPersonId().asPermissionRole(),
                            roleForPermission(authorizationKey, itemId));
                    }
                });
        }
        // Table of item by action to a boolean expression over roles; a missing cell later counts
        // as false.
        final ImmutableTable<ItemId, StaticAction, BoolExpr<de.braretix.drive.common.authorization.model.Role>> permissions =
            _authorizationService.loadPermissions(itemActions.build());
        // Later checked with contains, so a requested share role counts as granted only if it
        // appears in this result.
        final ImmutableSetMultimap<Role, Role> sharePermissions =
            _permissionRequestConnector.filterRoles(shareActions.build());
        // Both lookups scan the permissions table and must run after it is built.
        final ImmutableMap<ItemId, PersonId> workstreamMessageAuthors = loadWorkstreamMessageAuthors(permissions);
        final ImmutableSetMultimap<PersonId, de.braretix.drive.common.authorization.model.Role> roles =
            loadRoles(items, authorizationKeys, permissions);
        // Keys come from a Set, so toImmutableMap never sees a duplicate key.
        return authorizationKeys.stream()
            .collect(ImmutableMap.toImmutableMap(Function.identity(),
                authKey -> getAuthorizationResult(items, permissions, sharePermissions, workstreamMessageAuthors,
                    roles, authKey)));
    }

    /**
     * Works in three steps: the not-found check, an OR of one expression per path item, and
     * evaluation of every role variable for the key's person.
     */
    @Nonnull
    private static <I extends AbstractId<?>> AuthorizationResult getAuthorizationResult(
        final ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items,
        final ImmutableTable<ItemId, StaticAction, BoolExpr<de.braretix.drive.common.authorization.model.Role>> permissions,
        final ImmutableSetMultimap<Role, Role> sharePermissions,
        final ImmutableMap<ItemId, PersonId> workstreamMessageAuthors,
        final ImmutableSetMultimap<PersonId, de.braretix.drive.common.authorization.model.Role> roles,
        final AuthorizationKey<I> authKey)
    {
        final AbstractId<?> id = authKey.getId().orNull();
        final ImmutableList<AuthorizationItem<?>> path = items.get(id);
        // The not-found check applies only to keys with an id: no path at all, or any item on the
        // path deleted for this action, gives RESOURCE_NOT_FOUND before permissions are looked at.
        if (authKey.getId().isPresent()
            && (path.isEmpty()
                || Iterables.tryFind(path, ItemDeletionChecker.isDeleted(authKey.getAction())).isPresent()))
        {
            return AuthorizationResult.RESOURCE_NOT_FOUND;
        }
        // OR over the path means a grant on any item of the path, for example a parent folder, is
        // enough for the key.
        final BoolExpr<de.braretix.drive.common.authorization.model.Role> expr = BoolExprs.or(path.stream()
            .map(pathItem -> pathItem
                .accept(new AuthorizationItem.DefaultVisitor<BoolExpr<de.braretix.drive.common.authorization.model.Role>>()
                {
                    @Override
                    public BoolExpr<de.braretix.drive.common.authorization.model.Role> visitDefault(
                        final AuthorizationItem<?> item)
                    {
                        // Looks up the legacy expression for this item and the key's action; a
                        // missing cell yields false, so a cell never set by loadPermissions never
                        // grants.
                        final BoolExpr<de.braretix.drive.common.authorization.model.Role> result =
                            permissions.get(item.getId(), authKey.getAction());
                        if (result == null)
                        {
                            return BoolExprs.falseExpr();
                        }
                        return result;
                    }

                    @Override
                    public BoolExpr<de.braretix.drive.common.authorization.model.Role> visitItem(final Item item)
                    {
                        // Items outside the legacy scheme give a constant true or false from the
                        // share check, with no role variables left to evaluate.
                        if (!item.getId().getType().usesLegacyPermissions())
                        {
                            return BoolExprs.valueOf(
                                sharePermissions.get(authKey.getPersonId().asPermissionRole())
                                    .contains(roleForPermission(authKey, item.getId())));
                        }
                        return visitDefault(item);
                    }

                    @Override
                    public BoolExpr<de.braretix.drive.common.authorization.model.Role> visitConversation(
                        final Item item)
                    {
                        // Conversations allow only DOCUMENT_READ through the normal item check,
                        // and DOCUMENT_DELETE only for the owner; every other action is false.
                        switch (authKey.getAction())
                        {
                            case DOCUMENT_READ:
                                return visitItem(item);
                            case DOCUMENT_DELETE:
                                return BoolExprs.var(StaticRole.DOCUMENT_OWNER);
                            default:
                                return BoolExprs.falseExpr();
                        }
                    }

                    @Override
                    public BoolExpr<de.braretix.drive.common.authorization.model.Role> visitChat(final Item item)
                    {
                        // Chats differ from conversations in that the owner is tied to
                        // DOCUMENT_DELETE_BY_OWNER rather than DOCUMENT_DELETE.
                        if (authKey.getAction() == StaticAction.DOCUMENT_READ)
                        {
                            return visitItem(item);
                        }
                        else if (authKey.getAction() == StaticAction.DOCUMENT_DELETE_BY_OWNER)
                        {
                            return BoolExprs.var(StaticRole.DOCUMENT_OWNER);
                        }
                        return BoolExprs.falseExpr();
                    }
                })));
        final PersonId personId = authKey.getPersonId();
        // Each role variable is replaced by a constant, so an expression such as OWNER or EDITOR
        // becomes true when either part holds for this person.
        final BoolExpr<de.braretix.drive.common.authorization.model.Role> evaluatedExpr = expr.eval(varExpr -> {
            final de.braretix.drive.common.authorization.model.Role role = varExpr.getValue();
            if (StaticRole.DOCUMENT_OWNER.equals(role))
            {
                // The owner role holds if any FileItem on the path has a version whose owner is
                // this person.
                return BoolExprs
                    .valueOf(path.stream().filter(Predicates.instanceOf(FileItem.class)).anyMatch(item -> {
                        final FileItem fileItem = (FileItem) item;
                        return fileItem.getAnyVersion().getOwner().equals(personId);
                    }));
            }
            else if (StaticRole.WORKSTREAM_MESSAGE_AUTHOR.equals(role))
            {
                // The author role holds if any path item's id maps to this person in the authors
                // loaded for workstream messages.
                return BoolExprs
                    .valueOf(path.stream().anyMatch(
                        pathItem -> personId.equals(workstreamMessageAuthors.get(pathItem.getId()))));
            }
            else
            {
                // All other roles come from the person-to-role map built by loadRoles.
                return BoolExprs.valueOf(roles.containsEntry(personId, role));
            }
        });
        // Only an expression that reduces exactly to true gives OK; false or anything else gives
        // NOT_ALLOWED.
        return BoolExprs.trueExpr().equals(evaluatedExpr) ? AuthorizationResult.OK : AuthorizationResult.NOT_ALLOWED;
    }

    /**
     * Builds the item role for the share check from the action name and the item's raw id, so
     * request and check use the same role.
     */
    @Nonnull
    private static Role roleForPermission(final AuthorizationKey<?> authorizationKey, final ItemId itemId)
    {
        final String actionName = permissionActionName(authorizationKey);
        return Role.itemRole(actionName, itemId.getId());
    }

    @Nonnull
    private static String permissionActionName(final AuthorizationKey<?> authorizationKey)
    {
        // Maps the supported actions to the action names used in the share check; note that the
        // read and write names drop the DOCUMENT_ prefix while the delete names keep it.
        switch (authorizationKey.getAction())
        {
            case DOCUMENT_READ_PRIVATE:
                return "READ_PRIVATE";
            case DOCUMENT_READ:
                return "READ";
            case DOCUMENT_WRITE:
                return "WRITE";
            case DOCUMENT_DELETE:
                return "DOCUMENT_DELETE";
            case DOCUMENT_DELETE_BY_OWNER:
                return "DOCUMENT_DELETE_BY_OWNER";
            case SHARE_MANAGE:
                return "MANAGE";
            default:
                // Any other action, for example one not listed above, throws for each key that
                // reaches the share check or visitItem on a non-legacy item.
                throw new UnsupportedOperationException("Implementation missing: " + authorizationKey.getAction());
        }
    }

    /**
     * Names the variables of every expression on every key's path, grouped by person, so that
     * filterRoles checks them in a single batch.
     */
    @Nonnull
    private ImmutableSetMultimap<PersonId, de.braretix.drive.common.authorization.model.Role> loadRoles(
        final ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items,
        final Set<? extends AuthorizationKey<?>> actions,
        final ImmutableTable<ItemId, StaticAction, BoolExpr<de.braretix.drive.common.authorization.model.Role>> visibilities)
    {
        final ImmutableSetMultimap.Builder<PersonId, de.braretix.drive.common.authorization.model.Role> rolesToLoad =
            ImmutableSetMultimap.builder();
        // 1.) Gather all roles the permission expressions depend on, per person
        for (final AuthorizationKey<?> authKey : actions)
        {
            final ImmutableList<AuthorizationItem<?>> path = items.get(authKey.getId().orNull());
            for (final AuthorizationItem<?> item : path)
            {
                final BoolExpr<de.braretix.drive.common.authorization.model.Role> result =
                    visibilities.get(item.getId(), authKey.getAction());

                if (result != null)
                {
                    // eval is used here only to visit variables: the callback returns each
                    // variable unchanged and records its role for the key's person.
                    result.eval(expr -> {
                        rolesToLoad.put(authKey.getPersonId(), expr.getValue());
                        return expr;
                    });
                }
            }
        }
        // 2.) Filter all gathered roles at once, returning a _person -> role_ map
        return _authorizationService.filterRoles(rolesToLoad.build());
    }

    /**
     * Finds the workstream messages whose expressions use the author role and loads their authors,
     * so only those messages cost a lookup.
     */
    @Nonnull
    private ImmutableMap<ItemId, PersonId> loadWorkstreamMessageAuthors(
        final Table<ItemId, StaticAction, BoolExpr<de.braretix.drive.common.authorization.model.Role>> visibilities)
    {
        final ImmutableSet.Builder<ItemId> itemIds = ImmutableSet.builder();
        for (final Table.Cell<ItemId, StaticAction, BoolExpr<de.braretix.drive.common.authorization.model.Role>> cell : visibilities
            .cellSet())
        {
            final ItemId itemId = cell.getRowKey();
            final BoolExpr<de.braretix.drive.common.authorization.model.Role> expr = cell.getValue();
            // Skips rows that are not workstream messages or that have no expression; other item
            // types never need an author.
            if (itemId == null || !ItemType.WORKSTREAM_MESSAGE.equals(itemId.getType()) || expr == null)
            {
                continue;
            }
            // As in loadRoles, eval only visits variables; an item id is added once even if
            // several actions refer to the author role.
            expr.eval(varExpr -> {
                if (StaticRole.WORKSTREAM_MESSAGE_AUTHOR.equals(varExpr.getValue()))
                {
                    itemIds.add(itemId);
                }
                return varExpr;
            });
        }
        // The author is taken as the person behind the item's first change, keyed by item id for
        // the lookup in getAuthorizationResult.
        return _changeService.loadAuthorOfFirstChange(itemIds.build());
    }
}
