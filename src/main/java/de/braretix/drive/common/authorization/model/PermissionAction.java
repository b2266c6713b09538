package de.braretix.drive.common.authorization.model;

/** Actions on items of the permission service that drive checks by name. */
public enum PermissionAction {
  CREATE_SHARE
}
