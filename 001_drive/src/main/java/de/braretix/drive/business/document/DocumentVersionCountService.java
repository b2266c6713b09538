package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The service to persist the version counter.
 */
@ParametersAreNonnullByDefault
public interface DocumentVersionCountService
{
    /**
     * @param documentVersionIds
     *            the {@link DocumentVersionId} set
     */
    void increment(Set<DocumentVersionId> documentVersionIds);


    /**
     * @param documentVersionIds
     *            the {@link DocumentVersionId} set
     * @return the version count by version ID
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, Integer>
        getCount(final Set<DocumentVersionId> documentVersionIds);


    /**
     * @param documentIds
     *            the document ids
     * @return the sum of all versions counter per document
     */
    @Nonnull
    ImmutableMap<DocumentId, Integer>
        getCountForDocument(final Set<DocumentId> documentIds);
}
