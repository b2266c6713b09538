/*
 * Authorization item for one file version, keyed by that version's own DocumentVersionId; it keeps
 * the FileVersionBO for visitors, which reach it through visitFileVersion.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class FileVersionItem extends AuthorizationItem<DocumentVersionId> {

  private final FileVersionBO _fileVersion;

  public FileVersionItem(final FileVersionBO fileVersion) {
    // The id is read from the version, so fileVersion must be non-null or this line throws.
    super(fileVersion.getId());
    _fileVersion = fileVersion;
  }

  @Override
  public <R> R accept(final Visitor<R> visitor) {
    return visitor.visitFileVersion(this);
  }

  @Nonnull
  public FileVersionBO getFileVersion() {
    return _fileVersion;
  }

}
