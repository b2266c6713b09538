/*
 * Carries the version string into the insert and receives the generated row id back through setId.
 */
package de.braretix.drive.persistence.versionupdate;

public class VersionCreateModel {
  private final String _version;
  private long _id;

  VersionCreateModel(String version) {
    _version = version;
  }

  public void setId(long id) {
    _id = id;
  }

  public long getId() {
    return _id;
  }

  public String getVersion() {
    return _version;
  }
}
