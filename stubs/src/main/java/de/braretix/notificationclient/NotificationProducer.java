// Stand-in for the maker's notification client library (de.braretix.notificationclient).
package de.braretix.notificationclient;

import de.braretix.notificationclient.model.Notification;

/** Hands notifications to the notification service. */
public interface NotificationProducer {

    void dispatchNotification(Notification notification);
}
