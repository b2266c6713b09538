/*
 * Authorization item for a folder document, built from its current version; visitors receive it
 * through visitFolder.
 */
package de.braretix.drive.business.authorization.item;

import de.braretix.drive.common.folder.model.FolderVersionBO;

public class FolderItem extends DocumentItem<FolderVersionBO> {

    public FolderItem(final FolderVersionBO currentVersion) {
        super(currentVersion);
    }

    @Override
    public <R> R accept(final Visitor<R> visitor) {
        return visitor.visitFolder(this);
    }

}
