/*
 * Common type for entries in a document listing, dispatched through a visitor that also serves as
 * a Guava Function so it can be used in transforms.
 */
package de.braretix.drive.common.document.model;

import com.google.common.base.Function;

import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DocumentListEntryBO {

  @Nonnull
  <R> R accept(Visitor<R> visitor);

  @ParametersAreNonnullByDefault
  interface Visitor<R> extends Function<DocumentListEntryBO, R> {
    @Nonnull
    R visit(FileVersionBO file);

    @Nonnull
    R visit(FolderVersionBO folder);

    @Override
    default R apply(DocumentListEntryBO entry) {
      // A null entry yields null instead of dispatching, so Function-style use tolerates null
      // elements even though each visit method is marked non-null.
      return entry != null ? entry.accept(this) : null;
    }
  }
}
