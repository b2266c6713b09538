/*
 * Specialises the id base to UUID values and adds their string form; equality follows whichever
 * base constructor was used.
 */
package de.braretix.drive.common.model;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractUUIDBasedId extends AbstractId<UUID> {

  public AbstractUUIDBasedId(UUID id) {
    super(id);
  }

  public AbstractUUIDBasedId(UUID id, Object additionalEqualsObject) {
    super(id, additionalEqualsObject);
  }

  @Nonnull
  public String toUUIDString() {
    return getId().toString();
  }

}
