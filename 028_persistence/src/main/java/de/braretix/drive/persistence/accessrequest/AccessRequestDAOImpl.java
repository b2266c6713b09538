/*
 * Exposes pending access requests, each pairing a person with a share, by passing every operation
 * to AccessRequestMapper. Reads copy the mapper's list into an immutable set, which drops
 * duplicate rows and keeps the order the rows arrived in. Bulk deletes over a set of users go
 * through DAOSupport.partition, which calls the mapper once for each list of users it produces.
 */
package de.braretix.drive.persistence.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.toolbox.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class AccessRequestDAOImpl implements AccessRequestDAO
{
  private final AccessRequestMapper _accessRequestMapper;

  private final DAOSupport _daoSupport;

  @Autowired
  public AccessRequestDAOImpl(AccessRequestMapper accessRequestMapper, DAOSupport daoSupport)
  {
    _accessRequestMapper = accessRequestMapper;
    _daoSupport = daoSupport;
  }

  @Override
  public ImmutableSet<AccessRequestBO> getPendingRequestsForShare(ItemId shareId)
  {
    // The query has no ORDER BY, so the set's iteration order follows whatever order the database
    // returns its rows in.
    return ImmutableSet.copyOf(_accessRequestMapper.getPendingRequestsForShare(shareId));
  }

  @Override
  public ImmutableSet<AccessRequestBO> getPendingRequestsForUser(PersonId userId)
  {
    return ImmutableSet.copyOf(_accessRequestMapper.getPendingRequestsForUser(userId));
  }

  @Override
  public void deletePendingRequestsForUser(PersonId userId)
  {
    _accessRequestMapper.deletePendingRequestsForUser(userId);
  }

  @Override
  public void deletePendingRequestsForShare(ItemId shareId)
  {
    _accessRequestMapper.deletePendingRequestsForShare(shareId);
  }

  @Override
  public void deletePendingRequestsForPermittedUsers(Set<PersonId> newlyPermittedUsers, ItemId requestedShare)
  {
    // The share stays fixed for every user list. Only that share's pending rows for these users
    // are removed, and the same users' requests for other shares stay.
    _daoSupport.partition(newlyPermittedUsers).noResult(
        users -> _accessRequestMapper.deletePendingRequestByUserForShare(users, requestedShare));
  }

  @Override
  public void deletePendingRequestsForUsersAndShare(Set<PersonId> userIds, ItemId shareId)
  {
    _daoSupport.partition(userIds).noResult(
        users -> _accessRequestMapper.deletePendingRequestByUserForShare(users, shareId));
  }

  @Override
  public void createNewAccessRequest(PersonId requestingUser, ItemId requestedShare)
  {
    _accessRequestMapper.createNewPendingRequest(requestingUser, requestedShare);
  }
}
