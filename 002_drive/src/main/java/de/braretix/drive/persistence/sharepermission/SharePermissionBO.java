/*
 * Immutable row of the share_permission table: a share's item id, the role granted access to it,
 * and that role's privilege on the share.
 */
package de.braretix.drive.persistence.sharepermission;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.permission.client.model.Role;

public class SharePermissionBO {
    private final ItemId _shareId;
    private final Role _role;
    private final SharePrivilege _privilege;

    public SharePermissionBO(final ItemId shareId, final Role role, final SharePrivilege privilege) {
        _shareId = shareId;
        _role = role;
        _privilege = privilege;
    }

    public ItemId getShareId() {
        return _shareId;
    }

    public Role getRole() {
        return _role;
    }

    public SharePrivilege getPrivilege() {
        return _privilege;
    }
}
