/*
 * Turns a JSON UUID value into a typed id. The shared Jackson UUIDDeserializer parses the token,
 * then the subclass's createId wraps the resulting UUID. DocumentIdDeserializer and
 * TempFileIdDeserializer supply the concrete id types.
 */
package de.braretix.drive.rest.mapping;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.deser.std.UUIDDeserializer;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractUUIDBasedIdDeserializer<T extends AbstractUUIDBasedId> extends StdDeserializer<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Static, so one instance serves every subclass and every instance of this deserializer.
     */
    private static UUIDDeserializer _uuidDeserializer = new UUIDDeserializer();

    public AbstractUUIDBasedIdDeserializer(final Class<T> deserializedClass) {
        super(deserializedClass);
    }

    @Override
    public T deserialize(final JsonParser jsonParser, final DeserializationContext context) throws IOException, JsonProcessingException {
        // Parsing errors raised by the UUID deserializer are not caught here and reach the caller
        // unchanged.
        return createId(_uuidDeserializer.deserialize(jsonParser, context));
    }

    @Nonnull
    public abstract T createId(UUID uuid);

}
