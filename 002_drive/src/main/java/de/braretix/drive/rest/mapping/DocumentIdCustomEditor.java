/*
 * Property editor that turns UUID text into a DocumentId and back; blank text gives null.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.UUID;

public class DocumentIdCustomEditor extends AbstractUUIDBasedPropertyEditorSupport<DocumentId> {

    @Override
    public DocumentId getId(final UUID uuid) {
        return new DocumentId(uuid);
    }

}
