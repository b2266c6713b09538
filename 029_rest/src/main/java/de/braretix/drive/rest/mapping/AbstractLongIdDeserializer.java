/*
 * Reads a JSON value as text through Jackson's StringDeserializer, parses that text as a long and
 * hands it to the subclass's getId to build the typed id. A null string yields a null id instead
 * of a call to getId.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import de.braretix.drive.common.model.LongId;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractLongIdDeserializer<T extends LongId> extends StdDeserializer<T> {

    private static final long serialVersionUID = 1L;

    private final StringDeserializer _stringDeserializer = new StringDeserializer();

    public AbstractLongIdDeserializer(final Class<T> deserializedClass) {
        super(deserializedClass);
    }

    @Override
    public T deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String s = _stringDeserializer.deserialize(jp, ctxt);

        // Text "42" becomes getId(42); text that is not a decimal long, such as "12a" or a value
        // beyond Long range, makes Long.parseLong throw NumberFormatException.
        return (s == null) ? null : getId(Long.parseLong(s));
    }

    @Nonnull
    protected abstract T getId(long id);

}
