package de.braretix.drive.business.change;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Map;
import java.util.function.Consumer;

/** Service used to modify changes and the change-history. */
public interface ChangeModificationService {

    /**
     * Returns the newest {@link ChangeBO} for the give item. If a new item with
     * the given id is created, it will be added to the document-tree of the
     * owner.
     */
    ChangeBO getOrCreateNewestChange(ItemId id, PersonId owner);

    /**
     * Creates the root folders for each item-id and owner if
     * they are missing.
     */
    void createRootFoldersIfNecessary(Map<ItemId, PersonId> ownersOfMissing);

    /**
     * Updates the passed change versions to the specified values; the resulting publications are handed to the
     * executor.
     */
    void updateChangeVersions(Map<DocumentVersionId, ChangeVersionUpdateModel> updateModelsByVersionId,
            Consumer<Runnable> executor);
}
