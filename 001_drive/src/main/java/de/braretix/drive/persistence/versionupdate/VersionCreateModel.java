/*
 * Mutable holder for a new version string. Its id starts at 0 and receives the database-generated
 * key through setId after the insert.
 */
package de.braretix.drive.persistence.versionupdate;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class VersionCreateModel {

    private final String _version;
    private long _id;

    VersionCreateModel(final String version) {
        _version = version;
    }

    public long getId() {
        return _id;
    }

    public void setId(final long id) {
        _id = id;
    }

    @Nonnull
    public String getVersion() {
        return _version;
    }

}
