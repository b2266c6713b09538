package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * DAO for documents.
 */
@ParametersAreNonnullByDefault
public interface FileDAO {

	/**
	 * The DAO chooses the new document id here. createNewFileForImport instead takes the id from
	 * the caller.
	 */
	@Nonnull
	public DocumentId createNewFile();

	/**
	 * Creates a new file to be imported via external id with the given external id.
	 *
	 * @param uid the id under which to import the file.
	 */
	void createNewFileForImport(DocumentId uid);
}
