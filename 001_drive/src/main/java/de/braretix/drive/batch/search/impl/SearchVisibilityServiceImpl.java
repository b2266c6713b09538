/*
 * Works out, for each requested item and action pair, the set of roles that may see the item in
 * batch search. Items whose type uses legacy permissions get a boolean role expression from
 * AuthorizationService. In that expression, item roles are swapped for an OR of the profile roles
 * of the persons holding them, and ExtractRoleSetVisitor then flattens the result into roles.
 * Other items get roles only for DOCUMENT_READ, fetched in one call from the permission connector.
 * Person lookup must wait until every legacy expression has been walked, because the roles to load
 * are gathered from those expressions.
 */
package de.braretix.drive.batch.search.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.batch.search.SearchVisibilityService;
import de.braretix.drive.business.authorization.AuthorizationService;
import de.braretix.drive.common.authorization.model.AllRole;
import de.braretix.drive.common.authorization.model.ItemRole;
import de.braretix.drive.common.authorization.model.ProfileRole;
import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.authorization.model.StaticRole;
import de.braretix.drive.common.authorization.model.TenantRole;
import de.braretix.drive.common.authorization.model.UserGroupRole;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.EntryCollectors;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.ornot.AndExpr;
import de.braretix.ornot.BoolExpr;
import de.braretix.ornot.BoolExprs;
import de.braretix.ornot.ConstExpr;
import de.braretix.ornot.EvalContext;
import de.braretix.ornot.NotExpr;
import de.braretix.ornot.OrExpr;
import de.braretix.ornot.VarExpr;
import de.braretix.permission.client.rest.PermissionRequestConnector;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("batchSearchVisibilityService")
@ParametersAreNonnullByDefault
public class SearchVisibilityServiceImpl implements SearchVisibilityService {
	private static final Logger LOG = LoggerFactory.getLogger(SearchVisibilityServiceImpl.class);

	@VisibleForTesting
	final AuthorizationService _authorizationService;
	@VisibleForTesting
	final PermissionRequestConnector _permissionRequestConnector;

	@Autowired
	public SearchVisibilityServiceImpl(final AuthorizationService authorizationService, final PermissionRequestConnector permissionRequestConnector) {
		_authorizationService = authorizationService;
		_permissionRequestConnector = permissionRequestConnector;
	}

	@Override
	public ImmutableTable<ItemId, StaticAction, ImmutableSet<Role>> loadVisibilities(final SetMultimap<ItemId, StaticAction> itemsAndActions) {
		// Non-legacy DOCUMENT_READ visibilities are fetched up front in one remote call;
		// non-legacy pairs with any other action end up with an empty set further down.
		final ImmutableSetMultimap<ItemId, Role> visibilitiesFromPermission = loadVisibilitiesFromPermission(itemsAndActions);

		// Only pairs of legacy item types are handed to loadPermissions; the rest are answered
		// from visibilitiesFromPermission or left empty.
		final SetMultimap<ItemId, StaticAction> legacyItemsAndActions = Multimaps.filterKeys(itemsAndActions, itemId -> itemId.getType().usesLegacyPermissions());
		final ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> legacyPermissions = _authorizationService.loadPermissions(legacyItemsAndActions);

		final ImmutableSet.Builder<Role> rolesToLoad = ImmutableSet.builder();
		// Returns each variable unchanged, so this evaluation only serves to gather every role
		// that appears in the loaded expressions.
		EvalContext<Role> rolesCollectContext = expr -> {
			rolesToLoad.add(expr.getValue());
			return expr;
		};
		legacyPermissions.values().forEach(p -> p.eval(rolesCollectContext));

		// One lookup for all gathered roles instead of one per item; the resulting multimap is
		// shared by the evaluation of every legacy item.
		final ImmutableSetMultimap<Role, PersonId> personsWithRoles = _authorizationService.getPersonWithRoles(rolesToLoad.build());
		final EvalContext<Role> itemRolesToProfileRolesEvalContext = new ItemRolesToProfileRolesEvalContext(personsWithRoles);
		// One cell per input pair; because the input is a SetMultimap, each item and action pair
		// appears once, so the table collector never meets a duplicate cell.
		return EntryStream
				.from(itemsAndActions)
				.collect(ImmutableTable.toImmutableTable(Map.Entry::getKey,
						Map.Entry::getValue,
						entry -> {
							final ItemId itemId = entry.getKey();
							final StaticAction action = entry.getValue();
							if (itemId.getType().usesLegacyPermissions()) {
								final BoolExpr<Role> noItemRolesExpr = legacyPermissions.get(itemId, action);
								// A legacy pair with no loaded expression falls through to the
								// empty set below.
								if (noItemRolesExpr != null) {
									// Evaluation replaces item roles with profile roles and
									// AllRole with true, and the visitor reads roles off the
									// result, e.g. an item role held by persons A and B becomes
									// or(var(ProfileRole A), var(ProfileRole B)) and yields both
									// profile roles.
									return noItemRolesExpr.eval(itemRolesToProfileRolesEvalContext)
											.accept(new ExtractRoleSetVisitor(noItemRolesExpr, itemId));
								}
							} else if (StaticAction.DOCUMENT_READ.equals(action)) {
								// Items the connector did not report give an empty set here, since
								// get on an ImmutableSetMultimap never returns null.
								return visibilitiesFromPermission.get(itemId);
							}
							return ImmutableSet.of();
						}));
	}

	@Nonnull
	private ImmutableSetMultimap<ItemId, Role> loadVisibilitiesFromPermission(final SetMultimap<ItemId, StaticAction> itemsAndActions) {
		// Only ids of non-legacy items requested with DOCUMENT_READ are sent; other actions on
		// those items are never asked of the connector.
		final var permissionRelatedActions = EntryStream.from(itemsAndActions)
				.filterKey(itemId -> !itemId.getType().usesLegacyPermissions())
				.filterValue(StaticAction.DOCUMENT_READ::equals)
				.mapKey(AbstractId::getId)
				.keys()
				.collect(ImmutableSet.toImmutableSet());
		// Keys come back as raw id strings and are wrapped in ItemId again, while the connector's
		// role model is converted with Role.valueOf.
		final ImmutableSetMultimap<String, de.braretix.permission.client.model.Role> visibilities = _permissionRequestConnector.visibility(permissionRelatedActions);
		final ImmutableSetMultimap<ItemId, Role> visibilitiesFromPermission = EntryStream.from(visibilities)
				.mapKey(ItemId::new)
				.mapValue(Role::valueOf)
				.collect(EntryCollectors.toImmutableSetMultimap());
		return visibilitiesFromPermission;
	}

	@ParametersAreNonnullByDefault
	private static final class ExtractRoleSetVisitor implements BoolExpr.Visitor<Role, ImmutableSet<Role>> {
		private final BoolExpr<Role> _expr;
		private final ItemId _itemId;

		private ExtractRoleSetVisitor(final BoolExpr<Role> expr, final ItemId itemId) {
			_expr = expr;
			_itemId = itemId;
		}

		@Override
		public ImmutableSet<Role> visitTrue(final ConstExpr<? extends Role> trueExpr) {
			return ImmutableSet.of(AllRole.INSTANCE);
		}

		@Override
		public ImmutableSet<Role> visitFalse(final ConstExpr<? extends Role> falseExpr) {
			return ImmutableSet.of();
		}

		@Override
		public ImmutableSet<Role> visitUnknown(final ConstExpr<? extends Role> unknownExpr) {
			return log("unknown");
		}

		@Nonnull
		private ImmutableSet<Role> log(final String s) {
			LOG.warn(s + " expression {} found for item {}", _expr, _itemId);
			return ImmutableSet.of();
		}

		@Override
		public ImmutableSet<Role> visit(final AndExpr<? extends Role> andExpr) {
			return log("and");
		}

		@Override
		public ImmutableSet<Role> visit(final OrExpr<? extends Role> orExpr) {
			final ImmutableSet.Builder<Role> r = ImmutableSet.builder();
			// Recurses into each branch, so nested ORs are flattened; an AND or NOT inside an OR
			// adds nothing but a warning.
			for (BoolExpr<? extends Role> e : orExpr.getExpressions()) {
				r.addAll(e.accept(this));
			}
			return r.build();
		}

		@Override
		public ImmutableSet<Role> visit(final NotExpr<? extends Role> notExpr) {
			return log("not");
		}

		@Override
		public ImmutableSet<Role> visit(final VarExpr<? extends Role> varExpr) {
			return ImmutableSet.of(varExpr.getValue());
		}
	}

	// Item roles are resolved via evalDynamic, AllRole becomes true, all other roles stay as they are
	private abstract static class ItemRoleEvalContext implements EvalContext<Role> {

		@Override
		public BoolExpr<? extends Role> eval(final VarExpr<? extends Role> expr) {
			// Dispatches on the kind of role held by the variable; only item roles and AllRole are
			// rewritten.
			return expr.getValue().accept(new Role.Visitor<>() {
				@Override
				public BoolExpr<? extends Role> visit(final ItemRole itemRole) {
					return evalDynamic(expr);
				}

				@Override
				public BoolExpr<? extends Role> visit(final ProfileRole profileRole) {
					return expr;
				}

				@Override
				public BoolExpr<? extends Role> visit(final StaticRole staticRole) {
					return expr;
				}

				@Override
				public BoolExpr<? extends Role> visit(final AllRole allRole) {
					return BoolExprs.trueExpr();
				}

				@Override
				public BoolExpr<? extends Role> visit(final UserGroupRole userGroupRole) {
					return expr;
				}

				@Override
				public BoolExpr<? extends Role> visit(final TenantRole tenantRole) {
					return expr;
				}
			});
		}

		@Nonnull
		abstract BoolExpr<? extends Role> evalDynamic(@Nonnull VarExpr<? extends Role> expr);
	}

	private static final class ItemRolesToProfileRolesEvalContext extends ItemRoleEvalContext {
		/**
		 * Persons per role, loaded only for the roles gathered from the legacy expressions.
		 */
		private final ImmutableSetMultimap<Role, PersonId> _personsWithRoles;

		private ItemRolesToProfileRolesEvalContext(@Nonnull final ImmutableSetMultimap<Role, PersonId> personsWithRoles) {
			_personsWithRoles = personsWithRoles;
		}

		@Override
		BoolExpr<? extends Role> evalDynamic(final VarExpr<? extends Role> expr) {
			// Each person holding the item role becomes a profile-role variable, and these are
			// OR-ed, e.g. two holders give an OR of two variables.
			return BoolExprs.or(_personsWithRoles.get(expr.getValue())
					.stream()
					.map(ProfileRole::valueOf)
					.map(BoolExprs::var));
		}
	}
}
