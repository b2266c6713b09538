/*
 * Lists the fixed storage roots a file can live under, each holding the path segment string its
 * constant stands for.
 */
package de.braretix.drive.filepersistence.common.model;

import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum BasePath {
	DRIVE("drive"),

	@VisibleForTesting
	TEST("test");

	/**
	 * Set once by the constructor.
	 */
	private final String _path;

	BasePath(String path) {
		_path = path;
	}

	@Nonnull
	public String getPath() {
		return _path;
	}
}
