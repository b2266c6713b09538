/*
 * Declares a single operation that creates a folder document and returns its id.
 */
package de.braretix.drive.persistence.folder;

import de.braretix.drive.common.document.model.DocumentId;

public interface FolderDAO {

	DocumentId createNewFolder();
}
