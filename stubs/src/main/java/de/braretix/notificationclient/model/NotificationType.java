// Stand-in for the maker's notification client library (de.braretix.notificationclient).
package de.braretix.notificationclient.model;

public enum NotificationType {
    DRIVE_SHARE_ACCESS_GRANT,
    DRIVE_SHARE_ACCESS_REQUEST,
    VIRUS_FOUND
}
