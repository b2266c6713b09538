/*
 * Records who holds a lock on a file and when it was taken; File and FileVersionUploadInfo hold it
 * as a nullable field.
 */
package de.braretix.drive.rest.models;

import java.time.Instant;

public class FileLock {
  private final Person _owner;
  private final Instant _lockDate;

  public FileLock(final Person owner, final Instant lockDate) {
    _owner = owner;
    _lockDate = lockDate;
  }

  public Person getOwner() {
    return _owner;
  }

  public Instant getLockDate() {
    return _lockDate;
  }
}
