/*
 * Service layer over the access-request store: it records a user's request for access to a share
 * and removes pending requests by user, by share, or by a set of users for one share. Apart from
 * the duplicate check on creation, each method passes straight to the DAO and keeps no state of
 * its own.
 */
package de.braretix.drive.business.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.accessrequest.AccessRequestDAO;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class AccessRequestServiceImpl implements AccessRequestService {

	private final AccessRequestDAO _accessRequestDAO;

	@Autowired
	public AccessRequestServiceImpl(AccessRequestDAO accessRequestDAO) {
		_accessRequestDAO = accessRequestDAO;
	}

	/**
	 * Removes the pending requests that the given, newly permitted users hold for this one share.
	 */
	@Override
	public void updatePendingRequests(Set<PersonId> newlyPermittedUsers, ItemId targetShare) {
		_accessRequestDAO.deletePendingRequestsForPermittedUsers(newlyPermittedUsers, targetShare);
	}

	@Override
	public void createAccessRequest(PersonId requestingUser, ItemId requestedShare) {
		// we only allow user-share combinations that aren't yet in our database
		boolean userAlreadyRequestedAccess = _accessRequestDAO.getPendingRequestsForUser(requestingUser)
				.stream()
				.anyMatch(existingRequest -> existingRequest.getShareId().equals(requestedShare));
		// A repeated request for the same share is silently ignored: with a pending request for
		// share S, a second call for S creates nothing, while a call for share T adds a new
		// request.
		if (!userAlreadyRequestedAccess) {
			_accessRequestDAO.createNewAccessRequest(requestingUser, requestedShare);
		}
	}

	@Nonnull
	@Override
	public ImmutableSet<AccessRequestBO> getPendingRequestsForShare(ItemId shareId) {
		return _accessRequestDAO.getPendingRequestsForShare(shareId);
	}

	@Override
	public void cancelAllRequestsForUser(PersonId userId) {
		_accessRequestDAO.deletePendingRequestsForUser(userId);
	}

	@Override
	public void cancelAllRequestsForShare(ItemId shareId) {
		_accessRequestDAO.deletePendingRequestsForShare(shareId);
	}

	@Override
	public void cancelRequestForUsersAndShare(Set<PersonId> userIds, ItemId shareId) {
		_accessRequestDAO.deletePendingRequestsForUsersAndShare(userIds, shareId);
	}
}
