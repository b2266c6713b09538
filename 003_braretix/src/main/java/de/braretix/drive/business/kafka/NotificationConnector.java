/*
 * Builds German and English notifications about detected viruses and about share access requests
 * and grants, and passes them to NotificationProducer for dispatch. The virus notice goes to the
 * tenant managers returned by AdaApiConnector and targets the antivirus admin path. The two share
 * notices go to receivers supplied by the caller through sendNotifications, which adds a JSON
 * payload with the app id and root folder and targets the share id. Each public method returns
 * without dispatching when there are no receivers.
 */
package de.braretix.drive.business.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.server.business.AdaApiConnector;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.notificationclient.NotificationProducer;
import de.braretix.notificationclient.model.Notification;
import de.braretix.notificationclient.model.NotificationType;

import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Notification API connector class.
 */
@Service
public class NotificationConnector {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationConnector.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Used as the target id of virus notifications.
     */
    private static final String ANTIVIRUS_UI_URL = "/admin/app/drive/antivirus";

    /**
     * App id sent with every notification and also written into the share payloads.
     */
    private final String _appId = "drive";

    private final NotificationProducer _notificationProducer;

    private final AdaApiConnector _adaApiConnector;

    @Autowired
    NotificationConnector(
        final NotificationProducer notificationProducer,
        final AdaApiConnector adaApiConnector
    ) {
        _notificationProducer = notificationProducer;
        _adaApiConnector = adaApiConnector;
    }

    /**
     * Sends all tenant managers(Organization-admins) of a tenant a virus found notification for a specific file.
     * @param tenantId current tenant ID.
     * @param fileName File name of infected file
     */
    public void sendVirusFoundNotification(final TenantId tenantId, final String fileName) {
        // Looked up before the texts are built; an empty result stops the method before anything
        // is dispatched.
        var tenantManagers = _adaApiConnector.getTenantManagers(tenantId);
        // Titles and texts are keyed by locale; Map.of rejects duplicate keys and null values, and
        // the formatted strings are never null.
        var localTitle = Map.of(
            Locale.GERMAN, "Virus gefunden",
            Locale.ENGLISH,  "Virus detected");
        var localText = Map.of(
            Locale.GERMAN, String.format("In der Datei \"%s\" wurde ein Virus gefunden. ", fileName),
            Locale.ENGLISH, String.format("A virus has been detected in the file \"%s\"", fileName));
        if (tenantManagers.isEmpty()) {
            LOG.warn("No tenant manager found not sending any notification");
            return;
        }

        // The German strings serve as the builder's primary title and text, while both locales are
        // attached as localized variants.
        _notificationProducer.dispatchNotification(Notification.builder(tenantId.getId(), _appId,
                localTitle.get(Locale.GERMAN), localText.get(Locale.GERMAN),
                NotificationType.VIRUS_FOUND)
            .withLocalizedTitle(localTitle)
            .withLocalizedText(localText)
            .withReceivers(tenantManagers)
            .withTargetId(ANTIVIRUS_UI_URL)
            .build());

    }

    /**
     * Send share request notifications.
     * @param tenantId current tenant ID
     * @param shareName share name
     * @param shareId share ID
     * @param rootFolderId root folder ID
     * @param requesterFullName requester name
     * @param receiverIds managers to get the notification
     */
    public void sendShareRequestNotification(
        final TenantId tenantId,
        final String shareName,
        final ItemId shareId,
        final DocumentId rootFolderId,
        final String requesterFullName,
        final ImmutableSet<String> receiverIds
    ) {
        var localTitle = Map.of(
            Locale.GERMAN, "Anfrage zum Laufwerk",
            Locale.ENGLISH, "Drive access request");
        // For example, requester "X" and share "Projects" give the English text: X has requested
        // access to the share "Projects".
        var localText = Map.of(
            Locale.GERMAN, String.format("%s bittet um Zugang zum Laufwerk \"%s\".",
                requesterFullName,
                shareName),
            Locale.ENGLISH, String.format("%s has requested access to the share \"%s\".",
                requesterFullName,
                shareName));

        sendNotifications(tenantId, shareId, rootFolderId, receiverIds, NotificationType.DRIVE_SHARE_ACCESS_REQUEST, localTitle, localText);
    }

    /**
     * Send share grant notification.
     * @param tenantId current tenant ID
     * @param shareName share name
     * @param shareId share ID
     * @param rootFolderId root folder ID
     * @param executorFullName executor name
     * @param receiverIds grantees to get a notification
     */
    public void sendShareGrantNotification(
        final TenantId tenantId,
        final String shareName,
        final ItemId shareId,
        final DocumentId rootFolderId,
        final String executorFullName,
        final ImmutableSet<String> receiverIds
    ) {
        var localTitle = Map.of(
            Locale.GERMAN, "Neue Zugriffsberechtigung",
            Locale.ENGLISH, "Access authorization");
        // For example, executor "X" and share "Projects" give the English text: X granted you
        // access to the share "Projects".
        var localText = Map.of(
            Locale.GERMAN, String.format("%s hat dir Berechtigung zu dem Laufwerk \"%s\" gegeben.",
                executorFullName,
                shareName),
            Locale.ENGLISH, String.format("%s granted you access to the share \"%s\"",
                executorFullName,
                shareName));

        sendNotifications(tenantId, shareId, rootFolderId, receiverIds, NotificationType.DRIVE_SHARE_ACCESS_GRANT, localTitle, localText);
    }

    /**
     * Shared by the request and grant notices. It does nothing for an empty receiver set, and if
     * building the payload fails it logs the error and sends nothing.
     */
    private void sendNotifications(
        TenantId tenantId,
        ItemId shareId,
        DocumentId rootFolderId,
        ImmutableSet<String> receiverIds,
        NotificationType notificationType,
        Map<Locale, String> localTitle,
        Map<Locale, String> localText
    ) {
        if (!receiverIds.isEmpty()) {
            String payload;
            try {
                // Jackson serializes the record by its accessors, giving
                // {"appId":"drive","rootFolderId":"<root folder UUID text>"}.
                payload = MAPPER.writeValueAsString(
                    new NotificationPayload(_appId, rootFolderId.toUUIDString()));
            }
            catch (JsonProcessingException e) {
                LOG.error("error while creating notification payload JSON string", e);
                return;
            }

            _notificationProducer.dispatchNotification(
                Notification.builder(tenantId.getId(), _appId, localTitle.get(Locale.GERMAN),
                        localText.get(Locale.GERMAN),
                        notificationType)
                    .withLocalizedTitle(localTitle)
                    .withLocalizedText(localText)
                    .withReceivers(receiverIds)
                    .withPayload(payload)
                    .withTargetId(shareId.getId())
                    .build());
        }
    }

    /**
     * Only serialized into the payload string; it has the same two fields in the same order as the
     * resulting JSON.
     */
    private record NotificationPayload(String appId, String rootFolderId) {}
}
