package de.braretix.drive.business.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

public interface AccessRequestService {
  /**
   * Removes the pending access requests of the given users for the given share.
   * This will NOT do any permission checks, that are supposed to be done before calling this method.
   */
  void updatePendingRequests(Set<PersonId> newlyPermittedUsers, ItemId targetShare);

  /**
   * AccessRequestServiceImpl ignores a repeat request for a share the user already has pending.
   */
  void createAccessRequest(PersonId requestingUser, ItemId requestedShare);

  ImmutableSet<AccessRequestBO> getPendingRequestsForShare(ItemId shareId);

  void cancelAllRequestsForUser(PersonId userId);

  void cancelAllRequestsForShare(ItemId shareId);

  /**
   * Cancels only the listed users' requests for this one share; other shares are kept.
   */
  void cancelRequestForUsersAndShare(Set<PersonId> userIds, ItemId shareId);
}
