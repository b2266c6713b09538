/*
 * Holds the build's version string as a single public constant.
 */
package de.braretix.drive.common;

/**
 * Version String.
 */
public final class JucoVersion {

    public static final String VALUE = "25.11.0-6032";
}
