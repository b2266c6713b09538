/*
 * Single method for starting a change merge job immediately.
 */
package de.braretix.drive.business.change;

public interface ChangeMergeJobStarter
{
  void startNow();
}
