package de.braretix.drive.common;

/** The version of the 'juco' module. */
public final class JucoVersion {

   /** The version of the 'juco' module. */
   public static final String VALUE = "26.7.0-6366";
}
