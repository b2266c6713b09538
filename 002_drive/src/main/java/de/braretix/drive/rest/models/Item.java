/*
 * Identifies an item by its ItemId, with an optional name and the set of actions the current user
 * may perform on it.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

public class Item {
  private final ItemId _itemId;
  private final @Nullable String _name;
  private final ImmutableSet<StaticAction> _allowedActions;

  /**
   * Minimal form with no name and an empty action set, so getAllowedActions returns an empty set
   * and not null.
   */
  public Item(final ItemId itemId) {
    this(itemId, null, ImmutableSet.of());
  }

  /**
   * Sets the name but leaves the actions empty; only the three-argument form sets actions.
   */
  public Item(final ItemId itemId, final String name) {
    this(itemId, name, ImmutableSet.of());
  }

  public Item(
      final ItemId itemId,
      final @Nullable String name,
      final ImmutableSet<StaticAction> allowedActions) {
    _itemId = itemId;
    _name = name;
    _allowedActions = allowedActions;
  }

  public ItemId getItemId() {
    return _itemId;
  }

  public @Nullable String getName() {
    return _name;
  }

  @Schema(description = "A set of all the actions the current user is allowed to conduct on the"
      + " item")
  public ImmutableSet<StaticAction> getAllowedActions() {
    return _allowedActions;
  }
}
