package de.braretix.drive.business.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Access requests are keyed by person and share item. All parameters must be non-null unless
 * marked otherwise.
 */
@ParametersAreNonnullByDefault
public interface AccessRequestService {

  /**
   * @param personIds
   *          can be empty
   */
  void updatePendingRequests(Set<PersonId> personIds, ItemId share);

  /**
   * Records a request by the person for access to the share.
   */
  void createAccessRequest(PersonId personId, ItemId share);

  /**
   * @param share
   *          the item to get the requests for
   * @return the pending access requests for the share
   */
  @Nonnull
  ImmutableSet<AccessRequestBO> getPendingRequestsForShare(ItemId share);

  /**
   * Cancels all pending requests for a person.
   */
  void cancelAllRequestsForUser(PersonId personId);

  /**
   * Cancels all pending requests for a share.
   */
  void cancelAllRequestsForShare(ItemId share);

  /**
   * Cancels all pending requests for the passed users and share.
   */
  void cancelRequestForUsersAndShare(Set<PersonId> personIds, ItemId share);

}
