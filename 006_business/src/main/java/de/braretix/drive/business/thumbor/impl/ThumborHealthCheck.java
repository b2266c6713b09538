package de.braretix.drive.business.thumbor.impl;

/**
 * Provides the boolean state whether Thumbor is available.
 */
public interface ThumborHealthCheck
{
  /**
   * Returns true only when Thumbor is available, false otherwise.
   */
  boolean isAvailable();
}
