/*
 * Consumes Kafka records from the permission item topic and mirrors them onto item deletion state.
 * The record key is the item id. A null payload, which Kafka uses for tombstones, marks the item
 * deleted and posts an ItemVisibilitiesChangedEvent, while any non-null payload reactivates the
 * item if it was deleted. The payload content itself is never read.
 */
package de.braretix.drive.business.item.impl;

import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.event.ItemVisibilitiesChangedEvent;
import de.braretix.drive.business.item.ItemWriteService;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

@Component
public class PermissionItemListener
{
    private static final Logger LOG = LoggerFactory.getLogger(PermissionItemListener.class);
    private static final String TOPIC = "just.permission.item";
    private final ItemWriteService _itemWriteService;
    private final EventBus _eventBus;


    public PermissionItemListener(final ItemWriteService itemWriteService,
                                  final EventBus eventBus)
    {
        _itemWriteService = itemWriteService;
        _eventBus = eventBus;
    }

    @KafkaListener(
            id = "just.drive.permissionItemListener",
            topics = TOPIC,
            containerFactory = "permissionItemKafkaListenerContainerFactory"
    )
    public void listen(@Header("kafka_receivedMessageKey") final ItemId itemId,
                       @Payload(required = false) @Nullable final String value)
    {
        // required = false on the payload lets a tombstone arrive here as null instead of failing
        // conversion.
        if (value == null)
        {
            LOG.info("Received deletion for item {} in  {}. Marking it as deleted", itemId, TOPIC);
            final Set<ItemId> itemIds = Set.of(itemId);
            _itemWriteService.markAsDeleted(itemIds);
            // The event is posted only on deletion; reactivation posts nothing.
            _eventBus.post(new ItemVisibilitiesChangedEvent(itemIds));
        }
        else
        {
            LOG.info("Received info for item {} in  {}. Marking it as active if it was deleted.", itemId, TOPIC);
            // Any non-null value counts, whatever it contains.
            _itemWriteService.markAsActiveIfDeleted(Set.of(itemId));
        }
    }
}
