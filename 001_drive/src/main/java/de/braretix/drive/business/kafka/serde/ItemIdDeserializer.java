/*
 * Turns Kafka record bytes into an ItemId by decoding them as UTF-8 text and handing the text to
 * ItemId.valueOf.
 */
package de.braretix.drive.business.kafka.serde;

import de.braretix.drive.common.item.model.ItemId;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.common.serialization.Deserializer;

@ParametersAreNonnullByDefault
public class ItemIdDeserializer implements Deserializer<ItemId>
{
	@Override
	public ItemId deserialize(final String topic, @Nullable final byte[] data)
	{
		// Null data, such as an absent key or a tombstone value, yields null instead of reaching
		// the UTF-8 decoding.
		if (data == null)
		{
			return null;
		}
		return ItemId.valueOf(new String(data, StandardCharsets.UTF_8));
	}
}
