/*
 * Exposes one fixed version string as a compile-time constant.
 */
package de.braretix.drive.common;

public final class JucoVersion {
    public static final String VALUE = "25.10.10-4781";
}
