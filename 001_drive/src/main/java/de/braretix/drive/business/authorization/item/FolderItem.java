/*
 * Folder counterpart of the file item: it holds a folder document's current public and private
 * versions and dispatches to visitFolder.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.common.folder.model.FolderVersionBO;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FolderItem extends DocumentItem<FolderVersionBO>
{
  public FolderItem(final FolderVersionBO currentPublic, final FolderVersionBO currentPrivate)
  {
    super(currentPublic, currentPrivate);
  }

  @Override
  public <R> R accept(final Visitor<R> visitor)
  {
    return visitor.visitFolder(this);
  }
}
