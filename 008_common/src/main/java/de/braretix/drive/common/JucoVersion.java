/*
 * Holds the build's version as one fixed string constant.
 */
package de.braretix.drive.common;

public final class JucoVersion
{
  public static final String VALUE = "26.2.1-4923";
}
