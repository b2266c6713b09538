/*
 * Mutable builder carrying a user group's fixed id and a name for an insert or update.
 */
package de.braretix.drive.persistence.usergroup;

import com.google.common.base.MoreObjects;

import de.braretix.drive.common.usergroup.model.UserGroupId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UserGroupCreateModel {

    final UserGroupId _id;
    /**
     * Stays null unless setName is called, unlike the final id.
     */
    String _name;

    public UserGroupCreateModel(UserGroupId id) {
        _id = id;
    }

    @Nonnull
    public UserGroupCreateModel setName(String name) {
        _name = name;
        // Returns this so setName can be chained straight after the constructor.
        return this;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UserGroupCreateModel.class)
            .add("id", _id)
            .add("name", _name)
            .toString();
    }
}
