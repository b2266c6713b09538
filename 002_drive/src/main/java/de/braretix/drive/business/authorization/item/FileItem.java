/*
 * Authorization item for a file document, built from its current version; visitors receive it
 * through visitFile.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.common.file.model.FileVersionBO;

public class FileItem extends DocumentItem<FileVersionBO> {

    public FileItem(final FileVersionBO currentVersion) {
        super(currentVersion);
    }

    @Override
    public <R> R accept(final Visitor<R> visitor) {
        return visitor.visitFile(this);
    }

}
