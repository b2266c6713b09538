/*
 * Wraps the current public and current private file versions of one document as an authorization
 * item; at least one must be non-null, and visitors receive it through visitFile.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.common.file.model.FileVersionBO;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FileItem extends DocumentItem<FileVersionBO>
{
  public FileItem(@Nullable final FileVersionBO currentPublic, @Nullable final FileVersionBO currentPrivate)
  {
    super(currentPublic, currentPrivate);
  }

  @Override
  public <R> R accept(final Visitor<R> visitor)
  {
    return visitor.visitFile(this);
  }
}
