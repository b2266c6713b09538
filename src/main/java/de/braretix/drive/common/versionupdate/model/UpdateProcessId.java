/*
 * A UUID-based id for a drive version update process; random() builds a new one from a random
 * UUID, so callers need not supply one.
 */
package de.braretix.drive.common.versionupdate.model;

import de.braretix.drive.common.model.AbstractUUIDBasedId;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UpdateProcessId extends AbstractUUIDBasedId {

  public UpdateProcessId(UUID id) {
    super(id);
  }

  @Nonnull
  public static UpdateProcessId random() {
    return new UpdateProcessId(UUID.randomUUID());
  }
}
