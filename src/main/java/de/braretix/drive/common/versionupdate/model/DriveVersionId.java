/*
 * Long-valued id of a drive version.
 */
package de.braretix.drive.common.versionupdate.model;

import de.braretix.drive.common.model.LongId;

public class DriveVersionId extends LongId {

  public DriveVersionId(long id) {
    super(id);
  }
}
