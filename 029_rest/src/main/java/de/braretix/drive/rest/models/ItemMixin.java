package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.braretix.drive.common.item.model.ItemId;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

/**
 * Exposes the id and name of an underlying item.
 */
public interface ItemMixin {

    /**
     * Provide the basic information about an item, e.g. id, parent id and name.
     *
     * @return item model
     */
    @JsonIgnore
    @Nonnull
    Item getItem();

    /**
     * Convenience method that extracts the Item id.
     *
     * @return item id
     */
    @Nonnull
    default ItemId getItemId() {
        // getItem is hidden from JSON, so only these derived id and name values are serialized.
        return getItem().getItemId();
    }

    /**
     * Null when the item was built without a name, e.g. through Item(ItemId).
     */
    @CheckForNull
    default String getName() {
        return getItem().getName();
    }
}
