/*
 * Base Jackson deserializer that turns a JSON value into a long-based id type. The value is read
 * as text, parsed as a long and handed to the subclass's getId factory.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.model.LongId;

import org.jspecify.annotations.Nullable;

import tools.jackson.core.JacksonException;
import tools.jackson.core.JsonParser;
import tools.jackson.databind.DeserializationContext;
import tools.jackson.databind.deser.jdk.StringDeserializer;
import tools.jackson.databind.deser.std.StdDeserializer;

public abstract class AbstractLongIdDeserializer<T extends LongId> extends StdDeserializer<T> {

    private final StringDeserializer _stringDeserializer = new StringDeserializer();

    public AbstractLongIdDeserializer(final Class<T> deserializedClass) {
        super(deserializedClass);
    }

    @Override
    public @Nullable T deserialize(final JsonParser jp, final DeserializationContext ctxt)
            throws JacksonException {

        String idText = _stringDeserializer.deserialize(jp, ctxt);
        // A null text yields null. Otherwise the text "42" becomes getId(42), and text that is not
        // a decimal long makes Long.parseLong throw NumberFormatException.
        return idText == null ? null : getId(Long.parseLong(idText));
    }

    protected abstract T getId(long id);

}
