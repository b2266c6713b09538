/*
 * Plugs TempFileId into the UUID-based deserializer, wrapping each parsed UUID in a new
 * TempFileId.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.file.model.TempFileId;

import java.util.UUID;

public class TempFileIdDeserializer extends AbstractUUIDBasedIdDeserializer<TempFileId> {

    private static final long serialVersionUID = 1L;

    /**
     * Registers TempFileId.class as the handled type.
     */
    public TempFileIdDeserializer() {
        super(TempFileId.class);
    }

    @Override
    public TempFileId createId(final UUID uuid) {
        return new TempFileId(uuid);
    }
}
