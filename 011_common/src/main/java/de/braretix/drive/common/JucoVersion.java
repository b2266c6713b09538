package de.braretix.drive.common;

/**
 * The build version of Juco.
 */
public final class JucoVersion {

	/**
	 * A compile-time constant, so other classes inline this value and must be recompiled when it
	 * changes.
	 */
	public static final String VALUE = "11.8.16-513";

}
