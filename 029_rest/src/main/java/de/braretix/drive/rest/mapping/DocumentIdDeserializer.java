/*
 * Supplies DocumentId as the target type of the UUID-based deserializer, wrapping each parsed UUID
 * in a new DocumentId.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class DocumentIdDeserializer extends AbstractUUIDBasedIdDeserializer<DocumentId> {

    private static final long serialVersionUID = 1L;

    /**
     * Registers DocumentId.class as the handled type with the base StdDeserializer.
     */
    public DocumentIdDeserializer() {
        super(DocumentId.class);
    }

    @Override
    public DocumentId createId(final UUID uuid) {
        return new DocumentId(uuid);
    }

}
