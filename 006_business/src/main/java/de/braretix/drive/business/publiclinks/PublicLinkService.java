package de.braretix.drive.business.publiclinks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;

import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;

@ParametersAreNonnullByDefault
public interface PublicLinkService
{
	/**
	 * Expiration date is by default 1 month later
	 */
	static final int DEFAULT_EXPIRATION_DATE_IN_MONTHS = 1;
	/**
	 * Maximum expiration date is 4 months later
	 */
	static final int MAXIMUM_EXPIRATION_DATE_IN_MONTHS = 4;

	/**
	 * Creates a public link for the given document
	 * @param documentId to get link for
	 * @param creatorId of the link
	 * @return the new link
	 */
	@Nonnull
	PublicLinkBO createPublicLink(PersonId creatorId, DocumentId documentId, DateTime expirationDate);

	/**
	 * Callers must handle a null result.
	 */
	@CheckForNull
	PublicLinkBO getLink(String linkId);

	/**
	 * Returns all links for the given document
	 */
	@Nonnull
	ImmutableList<PublicLinkBO> getLinks(DocumentId documentId);

	/**
	 * Returns all document ids that have a link from the given list
	 *
	 * @param documentsIds to check link existance
	 * */
	@Nonnull
	ImmutableSet<DocumentId> hasLinks(Set<DocumentId> documentsIds);

	/**
	 * Deletes the given link
	 */
	public void deleteLink(DocumentId documentId, String linkId);

	/**
	 * Sets the expiration date and password for the given public link
	 *
	 * @param linkId of the link to update
	 * @param expirationDate optional empty to delete expiration date (no expiration)
	 * @param password optional empty for no password
	 */
	void updateLink(DocumentId documentId, String linkId, @Nullable DateTime expirationDate, @Nullable String password);

	/**
	 * Checks if the given password for the documentId public link is correct.
	 *
	 * @param documentId for the public link
	 * @param password to let the person authenticate
	 *
	 * @return true if passwords matches (= person authenticated) */
	boolean passwordMatches(String documentId, String password);
}
