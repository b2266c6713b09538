package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;

import java.util.Optional;

public interface FileDAO {

	/**
	 * create a new document of type "file".
	 */
	DocumentId createNewFile();

	/**
	 * Uses the given id when present, otherwise a random one.
	 */
	DocumentId createNewFile(Optional<DocumentId> forceId);
}
