/*
 * Stores and removes pending access requests, each pairing a person with a share. Reads and
 * single-key operations go directly to AccessRequestMapper, while deletes that take a set of users
 * run through DAOSupport.partition so the mapper receives the ids in lists of bounded size.
 */
package de.braretix.drive.persistence.accessrequest;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.mybatis.DAOSupport;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class AccessRequestDAOImpl implements AccessRequestDAO {

  private final AccessRequestMapper _accessRequestMapper;

  private final DAOSupport _daoSupport;

  @Autowired
  public AccessRequestDAOImpl(final AccessRequestMapper accessRequestMapper, final DAOSupport daoSupport) {
    _accessRequestMapper = accessRequestMapper;
    _daoSupport = daoSupport;
  }

  @Override
  public ImmutableSet<AccessRequestBO> getPendingRequestsForShare(final ItemId shareId) {
    // The mapper's rows are copied into an ImmutableSet, so duplicate entries collapse to one.
    return ImmutableSet.copyOf(_accessRequestMapper.getPendingRequestsForShare(shareId));
  }

  @Override
  public ImmutableSet<AccessRequestBO> getPendingRequestsForUser(final PersonId userId) {
    return ImmutableSet.copyOf(_accessRequestMapper.getPendingRequestsForUser(userId));
  }

  @Override
  public void deletePendingRequestsForUser(final PersonId userId) {
    _accessRequestMapper.deletePendingRequestsForUser(userId);
  }

  @Override
  public void deletePendingRequestsForShare(final ItemId shareId) {
    _accessRequestMapper.deletePendingRequestsForShare(shareId);
  }

  @Override
  public void deletePendingRequestsForPermittedUsers(final Set<PersonId> newlyPermittedUsers, final ItemId requestedShare) {
    // Each partition of users becomes one mapper delete for the same share; if partitions hold 900
    // ids, 2000 users lead to three deletes of 900, 900 and 200.
    _daoSupport.partition(newlyPermittedUsers).noResult(users -> _accessRequestMapper.deletePendingRequestByUserForShare(users, requestedShare));
  }

  @Override
  public void deletePendingRequestsForUsersAndShare(final Set<PersonId> userIds, final ItemId shareId) {
    // Same partitioned delete as above, reached under a different method name.
    _daoSupport.partition(userIds).noResult(users -> _accessRequestMapper.deletePendingRequestByUserForShare(users, shareId));
  }

  @Override
  public void createNewAccessRequest(final PersonId requestingUser, final ItemId requestedShare) {
    _accessRequestMapper.createNewPendingRequest(requestingUser, requestedShare);
  }
}
