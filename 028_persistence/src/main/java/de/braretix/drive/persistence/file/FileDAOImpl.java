/*
 * Creates document rows through the document mapper, either with a newly generated random UUID as
 * id or with an id supplied by an import.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.persistence.document.DocumentMapper;

import java.util.UUID;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
public class FileDAOImpl implements FileDAO {

	private final DocumentMapper _documentMapper;

	@Autowired
	public FileDAOImpl(DocumentMapper documentMapper) {
		_documentMapper = documentMapper;
	}

	/**
	 * The row is created with the generated id before that id is returned.
	 */
	@Override
	public DocumentId createNewFile() {
		final UUID fileId = UUID.randomUUID();
		final DocumentId id = new DocumentId(fileId);
		_documentMapper.createNewDocument(id);
		return id;
	}

	@Override
	public void createNewFileForImport(DocumentId documentId) {
		_documentMapper.createNewDocument(documentId);
	}

}
