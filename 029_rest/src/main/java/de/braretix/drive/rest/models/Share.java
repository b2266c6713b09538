/*
 * Pairs an Item with the DocumentId of its root folder. getItem fulfils ItemMixin, so code that
 * works through that interface reaches the wrapped item, while getRootFolderId exposes the folder.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.document.model.DocumentId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class Share implements ItemMixin {
    private final Item _item;
    private final DocumentId _rootFolderId;

    /**
     * Both arguments are non-null by the class-level default, but nothing here checks that.
     */
    public Share(final Item item, final DocumentId rootFolderId) {
        _item = item;
        _rootFolderId = rootFolderId;
    }

    @Nonnull
    public DocumentId getRootFolderId() {
        return _rootFolderId;
    }

    @Override
    public Item getItem() {
        return _item;
    }
}
