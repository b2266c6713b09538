/*
 * Authorization item for one specific file version, keyed by that version's id rather than the
 * document id, keeping the version for visitors reached through visitFileVersion.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;

public class FileVersionItem extends AuthorizationItem<DocumentVersionId> {

    private final FileVersionBO _fileVersion;

    public FileVersionItem(final FileVersionBO fileVersion) {
        super(fileVersion.getId());
        _fileVersion = fileVersion;
    }

    @Override
    public <R> R accept(final Visitor<R> visitor) {
        return visitor.visitFileVersion(this);
    }

    public FileVersionBO getFileVersion() {
        return _fileVersion;
    }

}
