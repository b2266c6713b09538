/*
 * Authorization item for one specific folder version, keyed by that version's own id. It keeps the
 * version object for visitors, which receive it through visitFolderVersion.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FolderVersionItem extends AuthorizationItem<DocumentVersionId>
{
  private final FolderVersionBO _folderVersion;

  public FolderVersionItem(final FolderVersionBO folderVersion)
  {
    // Keying by version id keeps each folder version distinct from the folder document itself.
    super(folderVersion.getId());
    _folderVersion = folderVersion;
  }

  @Override
  public <R> R accept(final Visitor<R> visitor)
  {
    return visitor.visitFolderVersion(this);
  }

  @Nonnull
  public FolderVersionBO getFolderVersion()
  {
    return _folderVersion;
  }

}
