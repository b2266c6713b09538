/*
 * Declares conversions between share business objects and REST models: item lists to shares,
 * member maps to role privileges, a share to its detailed permissions, and pending access requests
 * to the requesting persons.
 */
package de.braretix.drive.rest.share;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.models.Share;
import de.braretix.drive.rest.models.ShareDetails;
import de.braretix.drive.rest.models.SharePermission;
import de.braretix.permission.client.model.Role;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface SharesFrontendService {

  @Nonnull
  ImmutableList<Share> convertShareBOs(Iterable<ItemBO> items);

  /**
   * Keys of the member map are role strings; the result maps each parsed role to the privilege
   * carried by its SharePermission.
   */
  @Nonnull
  ImmutableMap<Role, SharePrivilege> convertMembers(Map<String, SharePermission> newMembers);

  @Nonnull
  ShareDetails convertShareBO(ShareBO shareBO);

  @Nonnull
  ImmutableList<Person> getRequestingUsersFromAccessRequests(ImmutableSet<AccessRequestBO> pendingRequests);
}
