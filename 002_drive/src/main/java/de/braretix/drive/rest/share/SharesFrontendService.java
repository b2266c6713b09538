/*
 * Declares conversions from share-related business objects to REST models. Item lists become Share
 * lists with a subscribed flag, and member maps become role-to-privilege maps. A ShareBO becomes
 * ShareDetails, and pending access requests become the list of requesting persons.
 */
package de.braretix.drive.rest.share;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.shares.model.ShareBO;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.models.Share;
import de.braretix.drive.rest.models.ShareDetails;
import de.braretix.drive.rest.models.SharePermission;
import de.braretix.permission.client.model.Role;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface SharesFrontendService {
  ImmutableList<Share> convertShareBOs(Collection<ItemBO> shares);

  ImmutableList<Share> convertShareBOs(Collection<ItemBO> shares, Set<ItemBO> subscribedShares);

  /**
   * Converts one item through the batch method, passing the item as its own subscribed set when
   * the flag is true. If the batch result is empty because the item was filtered out, it throws
   * UnknownResourceException naming the item id.
   */
  default Share convertShareBO(final ItemBO itemBo, final boolean subscribed) {
    Optional<Share> share = convertShareBOs(Set.of(itemBo), subscribed ? Set.of(itemBo) : Set.of()).stream().findFirst();

    return share.orElseThrow(() -> new UnknownResourceException("Share " + itemBo.getId() + " not found"));
  }

  ImmutableMap<Role, SharePrivilege> convertMembers(Map<String, SharePermission> members);

  ShareDetails convertShareBO(ShareBO shareBO);

  ImmutableList<Person> getRequestingUsersFromAccessRequests(ImmutableSet<AccessRequestBO> pendingRequests);
}
