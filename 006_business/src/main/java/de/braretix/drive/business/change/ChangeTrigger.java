/*
 * Trigger types attached to changes, dispatched through a visitor. Each implementation's accept
 * calls the visit overload for its own class: new file, deleted file or new folder.
 */
package de.braretix.drive.business.change;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChangeTrigger {

  @ParametersAreNonnullByDefault
  public static interface Visitor<T> {

    @Nonnull
    T visit(NewFileTrigger trigger);

    @Nonnull
    T visit(DeleteFileTrigger trigger);

    @Nonnull
    T visit(NewFolderTrigger trigger);
  }

  @Nonnull
  <T> T accept(Visitor<T> visitor);

  @Override
  boolean equals(Object obj);

}
