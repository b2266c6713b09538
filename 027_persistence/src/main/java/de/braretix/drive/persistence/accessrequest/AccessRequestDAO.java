/*
 * Declares persistence operations for pending access requests, each linking a requesting person to
 * an item. Requests can be read or deleted by item or by person, deleted for a set of persons on
 * one item, and created one requester and item at a time.
 */
package de.braretix.drive.persistence.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface AccessRequestDAO {

  @Nonnull
  ImmutableSet<AccessRequestBO> getPendingRequestsForShare(ItemId sharedDocument);

  @Nonnull
  ImmutableSet<AccessRequestBO> getPendingRequestsForUser(PersonId person);

  void deletePendingRequestsForUser(PersonId personId);

  void deletePendingRequestsForShare(ItemId itemId);

  void deletePendingRequestsForPermittedUsers(Set<PersonId> newUsers, ItemId itemId);

  void deletePendingRequestsForUsersAndShare(Set<PersonId> requesters, ItemId itemId);

  void createNewAccessRequest(PersonId requester, ItemId notPermitted);
}
