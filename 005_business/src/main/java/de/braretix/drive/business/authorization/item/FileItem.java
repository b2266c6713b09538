/*
 * Authorization item for a file, holding its current public and private versions; DocumentItem
 * requires at least one of them to be non-null and takes the id from the public version when
 * present; visitors reach it through visitFile.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.common.file.model.FileVersionBO;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Represents a file for authorization decisions.
 */
@ParametersAreNonnullByDefault
public class FileItem extends DocumentItem<FileVersionBO> {

  public FileItem(@Nullable final FileVersionBO currentPublicVersion,
      @Nullable final FileVersionBO currentPrivateVersion) {
    super(currentPublicVersion, currentPrivateVersion);
  }

  @Override
  public <R> R accept(final Visitor<R> visitor) {
    return visitor.visitFile(this);
  }
}
