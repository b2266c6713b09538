package de.braretix.drive.business.kafka;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.notificationclient.NotificationProducer;
import de.braretix.notificationclient.model.Notification;
import de.braretix.notificationclient.model.NotificationType;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** This Connector provides functionality to connect to push notifications. */
@Service
@ParametersAreNonnullByDefault
public class NotificationConnector {

    /**
     * Sent both as the application id and as the payload of each notification.
     */
    private final String _appId = "drive";

    @Nonnull
    private final NotificationProducer _notificationProducer;

    /** Creates a new NotificationConnector.
     *
     * @param notificationProducer
     *          the notification producer. */
    @Autowired
    NotificationConnector(final NotificationProducer notificationProducer) {
        _notificationProducer = notificationProducer;
    }

    /** Sends a notification about a share request.
     * @param tenantId
     *          The id of the tenant.
     * @param shareName
     *          The name of the share.
     * @param shareId
     *          The id of the share.
     * @param requestor
     *          The requestor asking for the access.
     * @param receiverIds
     *          The receivers of the notification. */
    public void sendShareRequestNotification(final TenantId tenantId, final String shareName,
                                             final ItemId shareId, final String requestor,
	    final ImmutableSet<String> receiverIds) {
        // Map.of rejects null values and keys. A null requestor or share name is formatted as the
        // text "null".
        Map<Locale, String> localText = Map.of(
                Locale.GERMAN, String.format("%s bittet um Zugang zum Laufwerk \"%s\".", requestor, shareName),
                Locale.ENGLISH, String.format("%s has requested access to the share \"%s\".", requestor, shareName));
        sendNotifications(tenantId, shareName, shareId, receiverIds, NotificationType.DRIVE_SHARE_ACCESS_REQUEST, localText);
    }

    private void sendNotifications(final TenantId tenantId, final String shareName,
                                   final ItemId shareId, final ImmutableSet<String> receiverIds,
            final NotificationType notificationType, final Map<Locale, String> localText) {
	// An empty receiver set dispatches nothing.
	if (!receiverIds.isEmpty()) {
            // The share name is passed as the title and the German text as the base text, next to
            // the full localized map. The share id becomes the target id.
            _notificationProducer.dispatchNotification(Notification.builder(tenantId.getId(), _appId, shareName,
                    localText.get(Locale.GERMAN), notificationType)
                    .withLocalizedText(localText)
		    .withReceivers(receiverIds)
		    .withPayload(_appId)
		    .withTargetId(shareId.getId())
		    .build());
	}
    }
}
