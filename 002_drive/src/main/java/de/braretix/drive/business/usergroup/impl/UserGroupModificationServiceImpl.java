/*
 * Applies user group changes to persistence. A deletion also removes the group's share
 * memberships, and a save writes one model built from the given fields.
 */
package de.braretix.drive.business.usergroup.impl;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.business.usergroup.UserGroupModificationService;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.transaction.TransactionSupport;
import de.braretix.drive.persistence.usergroup.UserGroupCreateModel;
import de.braretix.drive.persistence.usergroup.UserGroupDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserGroupModificationServiceImpl implements UserGroupModificationService {
    private final UserGroupDAO _userGroupDAO;
    private final SharesService _sharesService;
    private final TransactionSupport _transactionSupport;

    @Autowired
    public UserGroupModificationServiceImpl(
        UserGroupDAO userGroupDAO,
        SharesService sharesService,
        TransactionSupport transactionSupport
    ) {
        _userGroupDAO = userGroupDAO;
        _sharesService = sharesService;
        _transactionSupport = transactionSupport;
    }


    @Override
    public void deleteUserGroup(UserGroupId userGroupId) {
        // Both steps run inside one transaction, so the group row and the memberships held by the
        // group's permission role are removed together. A failure in either step does not leave
        // only one of them removed.
        _transactionSupport.doInTransaction(() -> {
            _userGroupDAO.deleteGroup(userGroupId);
            _sharesService.removeMemberships(ImmutableSet.of(userGroupId.asPermissionRole()));
        });
    }

    @Override
    public void saveUserGroup(UserGroupId id, String name, TenantId tenantId, boolean isAllUsersGroup) {
        // The create model carries all four values. Whether a row is inserted or an existing one
        // is updated is decided inside the DAO's insertOrUpdate.
        var userGroupCreateModel = new UserGroupCreateModel(id)
            .setName(name)
            .setTenantId(tenantId)
            .setIsAllUsersGroup(isAllUsersGroup);

        _userGroupDAO.insertOrUpdate(userGroupCreateModel);
    }
}
