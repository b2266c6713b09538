package de.braretix.drive.persistence.publiclinks;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Instant;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Data access methods for manipulating public document links..
 *
 */
@ParametersAreNonnullByDefault
public interface PublicLinkDAO {

    /**
     * Creates a public link for a document. The same document can have multiple links
     * with and without password.
     *
     * @param personId the creator of the link
     * @param fileId the document id
     * @param tenantId the tenant of the link
     * @param expires the optional expiration date (can be null)
     * @param password the encoded password (can be null)
     * @return the link id on the link
     */
    @Nonnull
    String createPublicLink(final PersonId personId, final DocumentId fileId, final TenantId tenantId,
            final Instant expires, @Nullable final String password);

    /**
     * Find the public link by its id
     *
     * @param linkID the id of the public link
     * @return the public link with the given id
     */
    @CheckForNull
    PublicLinkBO getPublicLink(final String linkID);

    /**
     * Find all public links by file id
     *
     * @param fileId the file id
     * @return the list of public links of the given file
     */
    @Nonnull
    ImmutableList<PublicLinkBO> getPublicLinks(final DocumentId fileId);

    /**
     * Find all public links by file id that have public links
     *
     * @param documentsToCheck set of file ids which shall be checked
     * @return the subset of given file ids which have public links
     */
    @Nonnull
    ImmutableSet<DocumentId> hasLinks(final Set<DocumentId> documentsToCheck);

    /**
     * Deletes a public link for a document.
     *
     * @param fileID the document id
     * @param linkID the link id
     */
    void deleteLink(DocumentId fileID, String linkID);

    /**
     * Deletes all expired links.
     */
    void deleteExpiredLinks();

    /**
     * Returns the ids of all links on the given documents, including expired links that
     * deleteExpiredLinks has not removed yet. getPublicLink and getPublicLinks hide links whose
     * expiration date has passed, so only this method sees them. The result holds bare link ids,
     * without document, creator or password. The ids come from a set, so each appears once, and
     * the query has no ORDER BY, so callers must not rely on any order.
     */
    @VisibleForTesting
    @Nonnull
    ImmutableList<String> getPublicLinksIncludingExpired(Set<DocumentId> documentIds);

    /**
     * Updates the link data.
     * <p>
     * If a value is null, it will not get updated.
     *
     * @param fileID file id
     * @param linkID link id
     * @param expirationDate expiration date
     * @param password password
     */
    void updateLink(DocumentId fileID, String linkID, @Nullable Instant expirationDate, @Nullable String password);

    /**
     * Deletes all links of a tenant.
     */
    void deleteAllForTenant(TenantId tenantId);

}
