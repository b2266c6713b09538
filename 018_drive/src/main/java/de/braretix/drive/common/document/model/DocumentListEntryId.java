package de.braretix.drive.common.document.model;

import javax.annotation.Nonnull;

/**
 * Gives a listing entry's identifier in a type each implementation chooses, such as UUID or
 * String.
 */
public interface DocumentListEntryId<T> {
  @Nonnull
  T getId();

}
