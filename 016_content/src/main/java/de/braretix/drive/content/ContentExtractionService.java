/*
 * Turns a stored file, found by its StorageId, into non-null text, and reports whether the backing
 * storage is reachable.
 */
package de.braretix.drive.content;

import de.braretix.drive.common.file.model.StorageId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ContentExtractionService {

  @Nonnull
  String parse(StorageId storageId) throws ContentExtractionException;

  boolean isStorageAvailable();
}
