package de.braretix.permission.client.model;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * The core applications of a tenant whose app items the permission service knows.
 */
public enum CoreApp {
    DRIVE;

    /**
     * @return the permission item id of this app in the given tenant, e.g. "DRIVE,&lt;tenantId&gt;"
     */
    @Nonnull
    public String toAppId(final UUID tenantId) {
        return name() + "," + tenantId;
    }
}
