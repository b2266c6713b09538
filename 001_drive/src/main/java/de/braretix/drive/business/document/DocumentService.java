package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;

import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * A business service for documents.
 */
@ParametersAreNonnullByDefault
public interface DocumentService
{
    /**
     * Gets the document IDs of all the document versions set.
     *
     * @param documentVersionIds
     *            the document version IDs
     * @return the document IDs for the document version IDs
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, DocumentId> getDocumentIdsOfVersions(
        Set<DocumentVersionId> documentVersionIds);


    /**
     * Gets the {@link DocumentBO documents} given by the id.
     *
     * @param id
     *            the document ID
     * @return the document; or null if documentId does not exist
     */
    @CheckForNull
    DocumentBO getDocument(DocumentId id);


    /**
     * Gets the {@link DocumentBO documents} and folders for the documentId
     * set.
     *
     * @param documentIds
     *            the document IDs
     * @return the documents by document ID
     */
    @Nonnull
    ImmutableMap<DocumentId, DocumentBO> getDocumentsById(
        Set<DocumentId> documentIds);


    /**
     * Checks whether the given document is marked as deleted.
     *
     * @param documentId
     *            the id of the document
     * @param publishedFilter
     *            the published filter
     * @return true in case that document is deleted
     */
    boolean isDeleted(
        DocumentId documentId,
        PublishedFilter publishedFilter);


    /**
     * Checks whether the given document version is marked as deleted.
     *
     * @param documentVersionId
     *            the id of the document version
     * @param publishedFilter
     *            the published filter
     * @return true in case that document version is deleted
     */
    boolean isDeleted(
        DocumentVersionId documentVersionId,
        PublishedFilter publishedFilter);


    /**
     * Offers a {@link Stream} of {@link DocumentId document IDs}.
     */
    @Nonnull
    Stream<DocumentId> streamAllDocumentId();
}
