/*
 * Names the base storage areas, each enum constant carrying the path string that getPath returns.
 */
package de.braretix.drive.filepersistence.common.model;

import com.google.common.annotations.VisibleForTesting;

public enum BasePath {
    DRIVE("drive"),

    @VisibleForTesting TEST("test");

    private final String _path;

    private BasePath(final String path) {
        _path = path;
    }

    public String getPath() {
        return _path;
    }
}
