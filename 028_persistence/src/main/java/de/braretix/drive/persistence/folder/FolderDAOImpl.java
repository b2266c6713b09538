/*
 * Creates a folder by inserting a new document row through DocumentMapper, with an id drawn from a
 * random UUID; no folder-specific table is written here.
 */
package de.braretix.drive.persistence.folder;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.persistence.document.DocumentMapper;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class FolderDAOImpl implements FolderDAO
{
	private final DocumentMapper _documentMapper;

	@Autowired
	public FolderDAOImpl(final DocumentMapper documentMapper)
	{
		_documentMapper = documentMapper;
	}

	@Override
	public DocumentId createNewFolder()
	{
		// The id is generated before the insert so it can be returned without reading anything
		// back from the database.
		final DocumentId id = new DocumentId(UUID.randomUUID());
		_documentMapper.createNewDocument(id);
		return id;
	}

}
