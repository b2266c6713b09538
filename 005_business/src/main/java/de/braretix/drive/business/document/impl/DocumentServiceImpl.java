/*
 * Thin service that passes document and version-to-document lookups straight to the DAOs, adding
 * only a single-id convenience lookup on top of the batch query.
 */
package de.braretix.drive.business.document.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class DocumentServiceImpl implements DocumentService {
    private final DocumentVersionDAO _documentVersionDAO;
    private final DocumentDAO _documentDAO;

    @Autowired
    public DocumentServiceImpl(final DocumentVersionDAO documentVersionDAO, final DocumentDAO documentDAO) {
        _documentVersionDAO = documentVersionDAO;
        _documentDAO = documentDAO;
    }

    @Override
    public ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(Set<DocumentVersionId> ids) {
        // Batch lookup that maps each given version id to the document it belongs to; the result
        // comes straight from the DAO.
        return _documentVersionDAO.getDocumentIdsOfVersions(ids);
    }

    public DocumentBO getDocument(DocumentId id) {
        // Runs the batch query with one id and returns null when the document does not exist,
        // because ImmutableMap.get returns null for absent keys.
        return _documentDAO.getDocumentsById(ImmutableSet.of(id)).get(id);
    }

    public ImmutableMap<DocumentId, DocumentBO> getDocumentsById(Set<DocumentId> ids) {
        return _documentDAO.getDocumentsById(ids);
    }
}
