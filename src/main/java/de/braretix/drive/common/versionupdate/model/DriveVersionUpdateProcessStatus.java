package de.braretix.drive.common.versionupdate.model;

public enum DriveVersionUpdateProcessStatus {
  /** The process must still run for its drive version. */
  REQUIRED,
  /** The process has run. */
  COMPLETE
}
