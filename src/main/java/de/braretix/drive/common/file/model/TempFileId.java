/*
 * UUID-based id of a temporary file; random() gives a fresh id from a random UUID.
 */
package de.braretix.drive.common.file.model;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class TempFileId extends AbstractUUIDBasedId {

  public TempFileId(UUID id) {
    super(id);
  }

  @Nonnull
  public static TempFileId random() {
    return new TempFileId(UUID.randomUUID());
  }
}
