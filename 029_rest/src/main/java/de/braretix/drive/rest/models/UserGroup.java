/*
 * User group role used in share permission entries, tagged "USER_GROUP" in JSON through
 * ShareRoleDetails. It carries the group id and a name.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.usergroup.model.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroup implements ShareDetails.ShareRoleDetails {
    private final UserGroupId _id;
    private final String _name;

    public UserGroup(final UserGroupId id, final String name) {
        _id = id;
        _name = name;
    }

    @Nonnull
    public UserGroupId getId() {
        return _id;
    }

    @Nonnull
    public String getName() {
        return _name;
    }

    /**
     * Only the id feeds the role id, so two groups with the same id yield the same role string
     * whatever their names.
     */
    @Override
    public String getRoleId() {
        return _id.asPermissionRole().asString();
    }
}
