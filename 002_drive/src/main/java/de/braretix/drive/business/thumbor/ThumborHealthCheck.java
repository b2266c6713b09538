/*
 * Exposes one flag that callers check before contacting Thumbor.
 */
package de.braretix.drive.business.thumbor;

public interface ThumborHealthCheck {

  boolean isAvailable();
}
