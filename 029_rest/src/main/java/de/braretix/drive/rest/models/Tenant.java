/*
 * Tenant role used in share permission entries, tagged "TENANT" in JSON through ShareRoleDetails.
 * Its role id comes from converting the TenantId into a permission role string.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.tenant.model.TenantId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Tenant implements ShareDetails.ShareRoleDetails {
    private final TenantId _id;

    public Tenant(final TenantId id) {
        _id = id;
    }

    @Nonnull
    public TenantId getId() {
        return _id;
    }

    /**
     * Recomputed from the id on every call rather than stored.
     */
    @Override
    public String getRoleId() {
        return _id.asPermissionRole().asString();
    }
}
