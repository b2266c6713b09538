/*
 * Persistence contract for pending access requests, each pairing a person with a share. Requests
 * are read by share or by person and deleted by person, by share, or by a set of persons on one
 * share; new requests are created one person-share pair at a time.
 */
package de.braretix.drive.persistence.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

public interface AccessRequestDAO {
    ImmutableSet<AccessRequestBO> getPendingRequestsForShare(ItemId shareId);

    ImmutableSet<AccessRequestBO> getPendingRequestsForUser(PersonId userId);

    void deletePendingRequestsForUser(PersonId userId);

    void deletePendingRequestsForShare(ItemId shareId);

    void deletePendingRequestsForPermittedUsers(Set<PersonId> newlyPermittedUsers, ItemId requestedShare);

    void deletePendingRequestsForUsersAndShare(Set<PersonId> userIds, ItemId shareId);

    void createNewAccessRequest(PersonId requestingUser, ItemId requestedShare);
}
