package de.braretix.drive.common;

/**
 * Version of juco.
 */
public final class JucoVersion {

  /**
   * Version of juco.
   */
  public static final String VALUE = "24.11.11-4272";
}
