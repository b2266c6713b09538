/*
 * Stores and reads public document links by passing each call to the MyBatis mapper and copying
 * returned lists and sets into immutable collections. Link creation asks the ID generator for a
 * random ID and retries the insert whenever the database reports a duplicate key, up to ten tries.
 * A successful return therefore carries the ID that was actually inserted. Updates, and lookups
 * with an empty set, skip the database when there is nothing to change or check.
 */
package de.braretix.drive.persistence.publiclinks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;

/**
 * Implementation for manipulating public document data access methods..
 *
 */
@Service
@ParametersAreNonnullByDefault
public class PublicLinkDAOImpl implements PublicLinkDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(PublicLinkDAOImpl.class);

    /**
     * Counts only failed inserts: the tenth DuplicateKeyException in a row ends the loop and is
     * rethrown.
     */
    private static final int MAX_INSERTION_ATTEMPTS = 10;

    private final PublicLinkMapper _mapper;

    private final IDGenerator _idGenerator;

    @Autowired
    public PublicLinkDAOImpl(final PublicLinkMapper mapper, final IDGenerator idGenerator) {
        _mapper = mapper;
        _idGenerator = idGenerator;
    }

    @Override
    public PublicLinkBO getPublicLink(final String linkID) {
        return _mapper.getPublicLink(linkID);
    }

    @SuppressWarnings("null")
    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "False positive when checking for ex!=null")
    @Override
    public String createPublicLink(final PersonId personId, final DocumentId fileId, final TenantId tenantId,
            final Instant expires, final String password) {
        int attempts = 0;

        String linkID = null;

        DuplicateKeyException ex;
        do {
            // Cleared each round so that the loop condition only sees a duplicate from the current
            // insert. Any other exception leaves the method at once without a retry.
            ex = null;
            try {
                linkID = _idGenerator.randomID();

                _mapper.createPublicLink(linkID, fileId, tenantId, expires, personId, password);

            } catch (final DuplicateKeyException e) {
                ex = e;
                attempts++;
            }
        } while (ex != null && attempts < MAX_INSERTION_ATTEMPTS);

        // Reached only after ten duplicates in a row; the last DuplicateKeyException is logged and
        // then rethrown to the caller.
        if (ex != null) {
            LOGGER.error(
                    "We could not store a new ID after trying " + attempts + //$NON-NLS-1$
                            " times. Giving up. This is a hint that the function used for generating random IDs is not random enough."); //$NON-NLS-1$
            throw ex;
        }

        return linkID;
    }

    @Override
    public ImmutableList<PublicLinkBO> getPublicLinks(final DocumentId fileId) {
        return ImmutableList.copyOf(_mapper.getPublicLinks(fileId));
    }

    @Override
    public ImmutableSet<DocumentId> hasLinks(final Set<DocumentId> documentsToCheck) {
        // An empty set would render an empty IN () list in the mapper's SQL, so the query is
        // skipped and an empty set is returned.
        if (documentsToCheck.isEmpty()) {
            return ImmutableSet.of();
        }

        return ImmutableSet.copyOf(_mapper.hasLinks(documentsToCheck));
    }

    @Override
    public void deleteLink(final DocumentId fileID, final String linkID) {
        _mapper.deleteLink(fileID, linkID); // LATER Should we check the affected rows and report to the user?
    }

    @Override
    public void deleteExpiredLinks() {
        _mapper.deleteExpiredLinks();
    }

    @Override
    public ImmutableList<String> getPublicLinksIncludingExpired(final Set<DocumentId> documentIds) {
        return ImmutableList.copyOf(_mapper.getPublicLinksIncludingExpired(documentIds));
    }

    @Override
    public void updateLink(final DocumentId fileID, final String linkID, final Instant expirationDate,
            final String password) {
        // When both values are null, the mapper's dynamic SET clause would be empty, so no
        // statement is sent. Otherwise only the non-null columns are changed.
        if (expirationDate != null || password != null) {
            _mapper.updateLink(fileID, linkID, expirationDate, password);
        }
    }

    @Override
    public void deleteAllForTenant(final TenantId tenantId) {
        _mapper.deleteAllForTenant(tenantId);
    }

}
