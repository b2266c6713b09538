/*
 * Collects the values for one new row of the change table through chained setters, each of which
 * returns the same instance. The insert statement in ChangeMapper reads these fields by their
 * names, so renaming a field breaks that insert.
 */
package de.braretix.drive.persistence.change;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/** Represents a new change in the database. */
@ParametersAreNonnullByDefault
public class ChangeCreateModel {
    DocumentVersionId _folderVersionId;

    ItemId _itemId;

    /**
     * This is a primitive, so it stays 0 if it is never set.
     */
    int _version;

    Instant _firstPublishedDate;


    @Nonnull
    public ChangeCreateModel setFolderVersion(final DocumentVersionId folderVersionId) {
        _folderVersionId = folderVersionId;
        return this;
    }


    @Nonnull
    public ChangeCreateModel setItemId(final ItemId itemId) {
        _itemId = itemId;
        return this;
    }


    @Nonnull
    public ChangeCreateModel setVersion(final int version) {
        _version = version;
        return this;
    }


    @Nonnull
    public ChangeCreateModel setFirstPublishedDate(@Nullable final Instant firstPublishedDate) {
        _firstPublishedDate = firstPublishedDate;
        return this;
    }


    @Nonnull
    public ChangeCreateModel newVersionOf(final ChangeBO lastChange) {
        // Takes the item and the next version number from the given change but leaves the folder
        // version and the publish date to the caller. Example: a last change at version 3 gives
        // version 4 of the same item.
        setVersion(lastChange.getVersion() + 1);
        setItemId(lastChange.getItemId());
        return this;
    }

}
