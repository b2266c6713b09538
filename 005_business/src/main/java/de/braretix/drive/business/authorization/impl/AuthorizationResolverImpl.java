/*
 * Decides, for a batch of person-action-id keys, whether each is allowed, missing or forbidden.
 * resolveAllowedActions loads every id's item path, sends share items in one batch to the
 * permission service, and fetches role expressions for all other items from the authorization
 * service. It then gathers the roles to look up and the workstream messages that need their
 * first-change author. getAuthorizationResult ORs each key's path expressions and substitutes that
 * person's roles. All loading happens once per batch, before any key is evaluated.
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
import de.braretix.drive.business.authorization.item.Item;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.authorization.model.StaticRole;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.ornot.BoolExpr;
import de.braretix.ornot.BoolExprs;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Resolves authorization keys against the role expressions of the items on their paths
 * and the share permissions of the permission service.
 */
@Service
@ParametersAreNonnullByDefault
public class AuthorizationResolverImpl implements AuthorizationResolver {

	/**
	 * Not looked up as a stored role: a person holds it only when they are the first-change author
	 * of an item on the key's path.
	 */
	private static final Role WORKSTREAM_MESSAGE_AUTHOR = StaticRole.valueOf("WORKSTREAM_MESSAGE_AUTHOR");
	private final AuthorizationService _authorizationService;
	private final ItemService _itemService;
	private final ChangeService _changeService;

	private final PermissionRequestConnector _permissionRequestConnector;

	@Autowired
	public AuthorizationResolverImpl(AuthorizationService authorizationService,
			ItemService itemService,
			ChangeService changeService,
			PermissionRequestConnector permissionRequestConnector) {
		super();
		_authorizationService = authorizationService;
		_itemService = itemService;
		_changeService = changeService;
		_permissionRequestConnector = permissionRequestConnector;
	}

	@Override
	public <I extends AbstractId<?>>
	ImmutableMap<AuthorizationKey<I>, AuthorizationResult> resolveAllowedActions(Set<AuthorizationKey<I>> authorizationKeys) {
		// Keys without an id add nothing here, since asSet yields an empty or one-element set.
		ImmutableSet<I> ids = FluentIterable.from(authorizationKeys)
				.transformAndConcat(authKey -> authKey.getId().asSet())
				.toSet();

		ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items = _itemService.loadItems(ids);
		ImmutableSetMultimap.Builder<de.braretix.permission.client.model.Role, de.braretix.permission.client.model.Role> shareActions = ImmutableSetMultimap.builder();

		ImmutableSetMultimap.Builder<ItemId, StaticAction> itemActions = ImmutableSetMultimap.builder();

		// Share items on a path are checked by the permission service with an item role built from
		// the action name and the share id, keyed by the person's permission role. All other items
		// are queued as item-action pairs for expression lookup. roleForPermission throws for
		// actions beyond the four it maps, so such a key fails the whole batch when its path holds
		// a share.
		for (AuthorizationKey<?> authorizationKey : authorizationKeys) {
			ImmutableList<AuthorizationItem<?>> path = items.get(authorizationKey.getId().orNull());
			path.stream()
					.map(AuthorizationItem::getId)
					.filter(ItemId.class::isInstance)
					.map(ItemId.class::cast)
					.forEach(itemId -> {
						if (ItemType.SHARE.equals(itemId.getType())) {
							shareActions.put(authorizationKey.getPersonId().asPermissionRole(),
									roleForPermission(authorizationKey, itemId));
						} else {
							itemActions.put(itemId, authorizationKey.getAction());
						}
					});
		}

		// load visibilities (combined expressions on item-action)
		ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> permissions = _authorizationService.loadPermissions(itemActions.build());
		ImmutableSetMultimap<de.braretix.permission.client.model.Role, de.braretix.permission.client.model.Role> sharePermissions = _permissionRequestConnector.filterRoles(shareActions.build());
		// Needs the permission table first, because only workstream messages whose expression
		// mentions the author role are looked up.
		ImmutableMap<ItemId, PersonId> workstreamMessageAuthors = loadWorkstreamMessageAuthors(permissions);

		// load roles (single roles, combined from roles per person per item)
		ImmutableSetMultimap<PersonId, Role> roles = loadRoles(items, authorizationKeys, permissions);

		// resolve each key against the items on its path
		return authorizationKeys.stream()
				.collect(ImmutableMap.toImmutableMap(Function.identity(), // key: original key
						(AuthorizationKey<I> authKey) -> getAuthorizationResult(items,
								permissions,
								sharePermissions,
								workstreamMessageAuthors,
								roles,
								authKey)));
	}

	/**
	 * A key is granted if any item on its path grants the action. For example, a READ key with
	 * path [file F, folder D], no entry for F and EDITOR for D, gives or(false, EDITOR). A person
	 * holding EDITOR gets true and OK; anyone else gets NOT_ALLOWED.
	 */
	@Nonnull
	private static <I extends AbstractId<?>>
	AuthorizationResult getAuthorizationResult(ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items,
			ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> permissions,
			ImmutableSetMultimap<de.braretix.permission.client.model.Role, de.braretix.permission.client.model.Role> sharePermissions,
			ImmutableMap<ItemId, PersonId> workstreamMessageAuthors,
			ImmutableSetMultimap<PersonId, Role> roles,
			AuthorizationKey<I> authKey) {
		AbstractId<?> id = authKey.getId().orNull();
		ImmutableList<AuthorizationItem<?>> path = items.get(id);
		// An id with no loaded path, or whose path has an item counted as deleted for this action,
		// reports RESOURCE_NOT_FOUND before any permission is checked; keys without an id skip
		// this test.
		if (authKey.getId().isPresent()
				&& (path.isEmpty()
						|| Iterables.tryFind(path, ItemDeletionChecker.isDeleted(authKey.getAction()))
								.isPresent())) {
			return AuthorizationResult.RESOURCE_NOT_FOUND;
		}
		BoolExpr<Role> expr = BoolExprs.or(path.stream()
				.map(pathItem -> pathItem.accept(
						new AuthorizationItem.DefaultVisitor<BoolExpr<Role>>() {
							@Override
							public BoolExpr<Role> visitDefault(AuthorizationItem<?> item) {
								BoolExpr result = permissions.get(item.getId(), authKey.getAction());
								// An item with no expression for the action contributes false,
								// which neither grants nor blocks a grant from another path item.
								if (result == null) {
									return BoolExprs.falseExpr();
								}
								return result;
							}

							@Override
							public BoolExpr<Role> visitItem(Item item) {
								// Shares are not in the permission table; they become a true or
								// false constant, depending on whether the permission service
								// granted the same item role built in resolveAllowedActions.
								if (ItemType.SHARE.equals(item.getId()
										.getType())) {
									return BoolExprs.valueOf(sharePermissions.get(authKey.getPersonId().asPermissionRole())
											.contains(roleForPermission(authKey, item.getId())));
								}
								return visitDefault(item);
							}
						}))
		);
		PersonId personId = authKey.getPersonId();
		BoolExpr<Role> evaluatedExpr = expr.eval(varExpr -> {
			Role r = varExpr.getValue();
			// The author role is decided against the authors of the path's workstream messages;
			// every other role is checked against this person's loaded roles.
			return BoolExprs.valueOf(WORKSTREAM_MESSAGE_AUTHOR.equals(r)
					? path.stream().anyMatch(p -> personId.equals(workstreamMessageAuthors.get(p.getId())))
					: roles.containsEntry(personId, r));
		});
		return BoolExprs.trueExpr().equals(evaluatedExpr)
				? AuthorizationResult.OK
				: AuthorizationResult.NOT_ALLOWED;
	}
	@Nonnull
	private static de.braretix.permission.client.model.Role roleForPermission(AuthorizationKey<?> authorizationKey,
			ItemId itemId) {
		String actionName = actionName(authorizationKey);
		return de.braretix.permission.client.model.Role.itemRole(actionName, itemId.getId());
	}
	/**
	 * Maps the four document and share actions to the permission service's action names; any other
	 * action throws UnsupportedOperationException.
	 */
	@Nonnull
	private static String actionName(AuthorizationKey<?> authorizationKey) {
		switch (authorizationKey.getAction()) {
			case DOCUMENT_READ_PRIVATE :
				return "READ_PRIVATE";
			case DOCUMENT_READ :
				return "READ";
			case DOCUMENT_WRITE :
				return "WRITE";
			case SHARE_MANAGE :
				return "MANAGE";
			default :
				throw new UnsupportedOperationException("Implementation missing: " + authorizationKey.getAction());
		}
	}

	/**
	 * Collects, per person, every role named in the expressions of the items on that key's path,
	 * then lets the authorization service filter them. getAuthorizationResult checks role
	 * variables against this result.
	 */
	@Nonnull
	private ImmutableSetMultimap<PersonId, Role> loadRoles(ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> items,
			Set<? extends AuthorizationKey<?>> actions,
			ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> visibilities) {
		ImmutableSetMultimap.Builder<PersonId, Role> rolesToLoad = ImmutableSetMultimap.builder();
		for (AuthorizationKey<?> authKey : actions) {
			ImmutableList<AuthorizationItem<?>> path = items.get(authKey.getId().orNull());

			for (AuthorizationItem<?> item : path) {
				BoolExpr<Role> result = visibilities.get(item.getId(), authKey.getAction());
				if (result != null) {
					// This eval only walks the variables: the callback records each role and
					// returns the variable unchanged, and the result is discarded.
					result.eval(expr -> {
						rolesToLoad.put(authKey.getPersonId(), expr.getValue());
						return expr;
					});
				}
			}
		}
		return _authorizationService.filterRoles(rolesToLoad.build());
	}

	/**
	 * Only workstream-message items whose expression mentions the author role are collected; the
	 * change service then maps each of them to the author of its first change.
	 */
	@Nonnull
	private ImmutableMap<ItemId, PersonId> loadWorkstreamMessageAuthors(Table<ItemId, StaticAction, BoolExpr<Role>> visibilities) {
		ImmutableSet.Builder<ItemId> itemIds = ImmutableSet.builder();
		for (Table.Cell<ItemId, StaticAction, BoolExpr<Role>> c : visibilities.cellSet()) {
			ItemId itemId = c.getRowKey();
			BoolExpr<Role> expr = c.getValue();
			if (itemId != null && ItemType.WORKSTREAM_MESSAGE.equals(itemId.getType())) {
				if (expr != null) {
					expr.eval(e -> {
						if (WORKSTREAM_MESSAGE_AUTHOR.equals(e.getValue())) {
							itemIds.add(itemId);
						}
						return e;
					});

				}
			}
		}
		return _changeService.loadAuthorOfFirstChange(itemIds.build());
	}
}
