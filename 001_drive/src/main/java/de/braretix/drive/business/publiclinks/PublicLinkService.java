package de.braretix.drive.business.publiclinks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;

import java.time.Instant;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Business service to retrieve and create public links.
 */
@ParametersAreNonnullByDefault
public interface PublicLinkService
{
	/** The default amount of months in which links will expire */
	public int DEFAULT_EXPIRATION_DATE_IN_MONTHS = 1;

	/**
	 * Creates a new public link for the given document.
	 *
	 * @param personId the person who created the link
	 * @param fileId the file to create the link for
	 * @param expires the date when the link will expire
	 * @return the business object for the newly created link
	 */
	@Nonnull
	public PublicLinkBO createPublicLink(final PersonId personId, final DocumentId fileId, final Instant expires);

	/**
	 * Retrieves a public link.
	 *
	 * @param linkID the link id
	 * @return the link with the given id if it exists, {@code null} otherwise
	 */
	@CheckForNull
	public PublicLinkBO getLink(final String linkID);

	/**
	 * Returns all public links of a file.
	 *
	 * @param fileId the file id to retrieve the links for
	 * @return a list of all links as business objects, might be empty
	 */
	@Nonnull
	public ImmutableList<PublicLinkBO> getLinks(final DocumentId fileId);

	/**
	 * Returns all documents that have links out of the given set.
	 *
	 * @param documentsToCheck the documents to check for links
	 * @return all documents that have links
	 */
	@Nonnull
	public ImmutableSet<DocumentId> hasLinks(Set<DocumentId> documentsToCheck);

	/**
	 * Deletes a link.
	 *
	 * @param fileID the file id
	 * @param linkID the link id
	 */
	public void deleteLink(final DocumentId fileID, final String linkID);

	/**
	 * Updates a link.
	 *
	 * @param fileID the file id
	 * @param linkID the link id
	 * @param expirationDate the new expiration date or {@code null} if it should not be changed
	 * @param password the new password, or {@code null} if it should not be changed or an empty string to be removed
	 */
	public void updateLink(final DocumentId fileID, final String linkID, @Nullable final Instant expirationDate,
		@Nullable final String password);

	/**
	 * Checks if the given password matches the given derived key.
	 *
	 * @param password the password to check
	 * @param derivedKey the stored derived key to check the password against
	 * @return {@code true} if the password matches, {@code false} otherwise
	 */
	public boolean passwordMatches(final String password, final String derivedKey);
}
