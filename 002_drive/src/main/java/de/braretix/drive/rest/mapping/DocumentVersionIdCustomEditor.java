/*
 * Property editor that turns UUID text into a DocumentVersionId and back; blank text gives null.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.UUID;

public class DocumentVersionIdCustomEditor extends AbstractUUIDBasedPropertyEditorSupport<DocumentVersionId> {

    @Override
    protected DocumentVersionId getId(final UUID uuid) {
        return new DocumentVersionId(uuid);
    }

}
