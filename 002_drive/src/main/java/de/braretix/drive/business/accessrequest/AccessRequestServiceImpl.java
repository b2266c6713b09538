/*
 * Handles access requests by delegating each operation to the access request DAO. Only creation
 * adds logic: it skips the insert when the user already has a pending request for the same share.
 * Requests are identified by the requesting person and the share's item id.
 */
package de.braretix.drive.business.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.accessrequest.AccessRequestDAO;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccessRequestServiceImpl implements AccessRequestService {
  private final AccessRequestDAO _accessRequestDAO;

  @Autowired
  public AccessRequestServiceImpl(final AccessRequestDAO accessRequestDAO) {
    _accessRequestDAO = accessRequestDAO;
  }

  @Override
  public void updatePendingRequests(final Set<PersonId> newlyPermittedUsers,
      final ItemId targetShare) {
    // Once these users have been granted access to the share, their pending requests for it are
    // obsolete, so they are removed.
    _accessRequestDAO.deletePendingRequestsForPermittedUsers(newlyPermittedUsers, targetShare);
  }

  @Override
  public void createAccessRequest(final PersonId requestingUser, final ItemId requestedShare) {
    // Loads all of the requester's pending requests and compares share ids with equals. A second
    // request for the same share therefore does nothing instead of creating a duplicate entry.
    boolean userAlreadyRequestedAccess = _accessRequestDAO.getPendingRequestsForUser(requestingUser)
        .stream()
        .anyMatch(existingRequest -> existingRequest.getShareId().equals(requestedShare));

    if (!userAlreadyRequestedAccess) {
      _accessRequestDAO.createNewAccessRequest(requestingUser, requestedShare);
    }
  }

  @Override
  public ImmutableSet<AccessRequestBO> getPendingRequestsForShare(final ItemId shareId) {
    return _accessRequestDAO.getPendingRequestsForShare(shareId);
  }

  @Override
  public void cancelAllRequestsForUser(final PersonId userId) {
    _accessRequestDAO.deletePendingRequestsForUser(userId);
  }

  @Override
  public void cancelAllRequestsForShare(final ItemId shareId) {
    _accessRequestDAO.deletePendingRequestsForShare(shareId);
  }

  @Override
  public void cancelRequestForUsersAndShare(final Set<PersonId> userIds, final ItemId shareId) {
    _accessRequestDAO.deletePendingRequestsForUsersAndShare(userIds, shareId);
  }
}
