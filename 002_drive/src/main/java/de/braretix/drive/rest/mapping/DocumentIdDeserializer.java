/*
 * Jackson deserializer that reads a UUID from JSON and wraps it in a new DocumentId.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.UUID;

public final class DocumentIdDeserializer extends AbstractUUIDBasedIdDeserializer<DocumentId> {

    public DocumentIdDeserializer() {
        super(DocumentId.class);
    }

    @Override
    public DocumentId createId(final UUID uuid) {
        return new DocumentId(uuid);
    }

}
