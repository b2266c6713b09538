package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Service operating on {@link DocumentBO}s.
 * 
 */
@ParametersAreNonnullByDefault
public interface DocumentService {
    /**
     * For a set of version Ids, return their corresponding document IDs.
     * 
     * @param versionIds
     *                        the versions to look up document IDs for.
     * @return the documents corresponding to the versions.
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(
            Set<DocumentVersionId> versionIds);

    /**
     * Returns the document model object for a document ID.
     * 
     * @param documentId
     *                       the document ID to find.
     * @return the document object or {@code null} if none could be found.
     */
    @CheckForNull
    DocumentBO getDocument(DocumentId documentId);

    /**
     * For a set of document Ids, return their corresponding objects.
     * 
     * @param documentIds
     *                        the documents to look up.
     * @return the document objects corresponding to the documents.
     */
    @Nonnull
    ImmutableMap<DocumentId, DocumentBO> getDocumentsById(Set<DocumentId> documentIds);
}
