/*
 * List entry standing for an item's microblog, tagged MICROBLOG through DocumentListEntry. It
 * holds the root item id and an entry id derived from it.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.document.model.MicroblogEntryId;
import de.braretix.drive.common.item.model.ItemId;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class MicroblogEntry implements DocumentListEntry {

    private final MicroblogEntryId _microblogEntryId;

    private final ItemId _rootItemId;

    public MicroblogEntry(final ItemId rootItemId) {
        _rootItemId = rootItemId;
        // The entry id is built only from rootItemId, so entries for the same item get ids made
        // from the same value.
        _microblogEntryId = new MicroblogEntryId(rootItemId);
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public ItemId getRootItemId() {
        return _rootItemId;
    }

    @ApiModelProperty(required = true)
    @Nonnull
    public MicroblogEntryId getVersionId() {
        return _microblogEntryId;
    }
}
