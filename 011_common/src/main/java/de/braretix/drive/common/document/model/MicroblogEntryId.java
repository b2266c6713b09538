/*
 * Identifies a microblog list entry by the item id it wraps and renders that as a string key made
 * of the workstream message item type and the item's id.
 */
package de.braretix.drive.common.document.model;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class MicroblogEntryId implements DocumentListEntryId<String> {

    private final ItemId _grandmaItemId;

    public MicroblogEntryId(ItemId grandmaItemId) {
        this._grandmaItemId = grandmaItemId;
    }

    @Nonnull
    public ItemId getGrandmaItemId() {
        return _grandmaItemId;
    }

    @Override
    public String getId() {
        // Built anew on each call; example: a wrapped item whose id is x yields
        // "WORKSTREAM_MESSAGE/x".
        return ItemType.WORKSTREAM_MESSAGE.name() + "/" + _grandmaItemId.getId();
    }

}
