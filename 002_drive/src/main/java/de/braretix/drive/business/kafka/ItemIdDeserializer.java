/*
 * Kafka deserializer that decodes record bytes as UTF-8 and parses them with ItemId.valueOf.
 */
package de.braretix.drive.business.kafka;

import de.braretix.drive.common.item.model.ItemId;

import java.nio.charset.StandardCharsets;

import org.apache.kafka.common.serialization.Deserializer;
import org.jspecify.annotations.Nullable;

public class ItemIdDeserializer implements Deserializer<ItemId> {
    @Override
    public ItemId deserialize(final String topic, final byte @Nullable [] data) {
        // Null data, as for an absent key or a tombstone value, yields null instead of being
        // parsed.
        if (data == null) {
            return null;
        }

        return ItemId.valueOf(new String(data, StandardCharsets.UTF_8));
    }
}
