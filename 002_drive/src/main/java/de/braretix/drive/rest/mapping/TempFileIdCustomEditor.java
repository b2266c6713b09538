/*
 * Property editor that turns UUID text into a TempFileId and back; blank text clears the value.
 */
package de.braretix.drive.rest.mapping;

import de.braretix.drive.common.file.model.TempFileId;

import java.util.UUID;

public class TempFileIdCustomEditor extends AbstractUUIDBasedPropertyEditorSupport<TempFileId> {

    @Override
    public TempFileId getId(final UUID uuid) {
        return new TempFileId(uuid);
    }

}
