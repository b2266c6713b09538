/*
 * Lets a class expose the id and name of a wrapped Item as its own properties. getItem itself is
 * kept out of JSON by @JsonIgnore.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.braretix.drive.common.item.model.ItemId;

import org.jspecify.annotations.Nullable;

public interface ItemMixin {
  @JsonIgnore
  Item getItem();

  default ItemId getItemId() {
    return getItem().getItemId();
  }

  default @Nullable String getName() {
    return getItem().getName();
  }
}
