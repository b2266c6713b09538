package de.braretix.drive.business.document;

import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * This service allows to count the number of document versions.
 * 
 */
@ParametersAreNonnullByDefault
public interface DocumentVersionCountService {

    /**
     * Increments the number of document versions known by this service.
     */
    void increment(Set<DocumentVersionId> documentVersionIds);

    /**
     * Gets the number of document versions known by this service.
     * 
     * @return A Map containing document version ids and their counts.
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, Integer> getCount(Set<DocumentVersionId> documentVersionIds);

    /**
     * Gets the number of document versions known by this service.
     * 
     * @return A Map containing document ids and their counts.
     */
    @Nonnull
    ImmutableMap<DocumentId, Integer> getCountForDocument(Set<DocumentId> documentIds);
}
