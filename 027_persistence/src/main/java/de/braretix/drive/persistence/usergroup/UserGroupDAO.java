/*
 * Persists user groups: delete by id, insert-or-update from a UserGroupCreateModel, and bulk
 * lookup of groups by id returned as an immutable map keyed by id.
 */
package de.braretix.drive.persistence.usergroup;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface UserGroupDAO {

    void deleteGroup(UserGroupId groupId);

    void insertOrUpdate(UserGroupCreateModel userGroup);

    @Nonnull
    ImmutableMap<UserGroupId, UserGroupBO> getUserGroupsByIds(Set<UserGroupId> userGroupIds);
}
