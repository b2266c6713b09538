/*
 * Holds the build version string as a single public constant for other code to read.
 */
package de.braretix.drive.common;

public final class JucoVersion {
    public static final String VALUE = "24.5.9-4010";

}
