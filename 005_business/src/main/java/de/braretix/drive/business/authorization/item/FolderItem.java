/*
 * Authorization item for a folder, passing its current public and private versions to DocumentItem
 * and sending visitors to visitFolder.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.common.folder.model.FolderVersionBO;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Represents a folder for authorization decisions.
 */
@ParametersAreNonnullByDefault
public class FolderItem extends DocumentItem<FolderVersionBO> {

  public FolderItem(final FolderVersionBO currentPublicVersion,
      final FolderVersionBO currentPrivateVersion) {
    // DocumentItem throws if both versions are null; otherwise the id comes from the public
    // version when it is present.
    super(currentPublicVersion, currentPrivateVersion);
  }

  @Override
  public <R> R accept(final Visitor<R> visitor) {
    return visitor.visitFolder(this);
  }
}
