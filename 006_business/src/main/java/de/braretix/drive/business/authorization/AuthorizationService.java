/*
 * Bulk authorization lookups: a filtered copy of person-to-role assignments, per-item and
 * per-action permission rules as boolean expressions over roles, and the persons holding given
 * roles. Role here is the drive common model role, not the permission client role used by
 * AuthorizationContext.
 */
package de.braretix.drive.business.authorization;

import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.SetMultimap;

import de.braretix.drive.common.authorization.model.Role;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.ornot.BoolExpr;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AuthorizationService {

  @Nonnull
  ImmutableSetMultimap<PersonId, Role> filterRoles(SetMultimap<PersonId, Role> personRoles);

  @Nonnull
  ImmutableTable<ItemId, StaticAction, BoolExpr<Role>> loadPermissions(
      SetMultimap<ItemId, StaticAction> itemActions);

  @Nonnull
  ImmutableSetMultimap<Role, PersonId> getPersonWithRoles (Set<? extends Role> roles);

}
