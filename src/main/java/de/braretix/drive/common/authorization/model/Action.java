package de.braretix.drive.common.authorization.model;

import de.braretix.drive.common.item.model.ItemType;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * An action on an item: a {@link StaticAction} ("DOCUMENT_READ"), or a {@link SubtypeAction} on the dependent items
 * of a type ("CHAT/DOCUMENT_READ"), as {@link Object#toString()} writes it.
 */
@ParametersAreNonnullByDefault
public interface Action {

  @Nonnull
  static Action fromString(String action) {
    final int i = action.indexOf('/');
    return i < 0 ? StaticAction.valueOf(action)
        : new SubtypeAction(ItemType.valueOf(action.substring(0, i)), StaticAction.valueOf(action.substring(i + 1)));
  }
}
