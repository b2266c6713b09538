/*
 * Immutable grant stating which privilege one role holds on one share, with the share identified
 * by its item id.
 */
package de.braretix.drive.persistence.sharepermission;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.model.Role;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class SharePermissionBO {

    private final ItemId _shareId;
    private final Role _role;
    private final SharePrivilege _privilege;

    /**
     * Fields are assigned as given with no null checks; under ParametersAreNonnullByDefault
     * callers must supply non-null values so the getters keep their Nonnull promise.
     */
    public SharePermissionBO(ItemId shareId, Role role, SharePrivilege privilege) {
        _shareId = shareId;
        _role = role;
        _privilege = privilege;
    }

    @Nonnull
    public ItemId getShareId() {
        return _shareId;
    }

    @Nonnull
    public Role getRole() {
        return _role;
    }

    @Nonnull
    public SharePrivilege getPrivilege() {
        return _privilege;
    }
}
