package de.braretix.drive.common.authorization.model;

/** What a member of a share may do in it. */
public enum SharePrivilege {
  READER,
  WRITER,
  MANAGER
}
