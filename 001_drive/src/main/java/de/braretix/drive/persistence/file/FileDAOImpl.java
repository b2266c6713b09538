/*
 * Creates new document rows through DocumentMapper and returns the id that was used.
 */
package de.braretix.drive.persistence.file;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.persistence.document.DocumentMapper;

import io.micrometer.observation.annotation.Observed;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@ParametersAreNonnullByDefault
@Repository
@Observed
public class FileDAOImpl implements FileDAO {

    private final DocumentMapper _documentMapper;

    @Autowired
    public FileDAOImpl(final DocumentMapper documentMapper) {
        _documentMapper = documentMapper;
    }

    @Override
    public DocumentId createNewFile() {
        return createNewFile(Optional.empty());
    }

    /**
     * DocumentId.random is called only when forceId is empty; otherwise the caller's id is
     * inserted as given.
     */
    @Override
    public DocumentId createNewFile(final Optional<DocumentId> forceId) {
        DocumentId id = forceId.orElseGet(DocumentId::random);
        _documentMapper.createNewDocument(id);
        return id;
    }
}
