package de.braretix.drive.business.publiclinks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.exception.ResourceUnavailableException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.persistence.publiclinks.PublicLinkDAO;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Implementation of the PublicLinkService interface.
 *
 */
@Service
@ParametersAreNonnullByDefault
public class PublicLinkServiceImpl implements PublicLinkService
{

	/**
	 * The password encoder used to create a parameterized password.
	 */
	private static final PasswordEncoder PASSWORD_ENCODER = Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_5();

	/**
	 * The DAO that provides CRUD functionality.
	 */
	private final PublicLinkDAO _dao;

	/**
	 * The injected clock.
	 */
	private final Clock _clock;

	/**
	 * Constructor with dependency injection.
	 *
	 * @param dao the DAO that provides CRUD functionality for public links
	 * @param clock the clock
	 */
	@Autowired
	public PublicLinkServiceImpl(final PublicLinkDAO dao, final Clock clock)
	{
		_dao = dao;
		_clock = clock;
	}

	/**
	 * Checks if the given instant is in the future.
	 * 
	 * @param expires an instant
	 * @throws IllegalArgumentException if the given instant is before the current instant
	 */
	private void checkExpirationDate(final Instant expires)
	{
		// The check is strict, so an instant equal to the current instant is accepted.
		if(expires.isBefore(Instant.now()))
		{
			throw new IllegalArgumentException("The given expiration date is before the current date.");
		}
	}

	@Override
	public PublicLinkBO createPublicLink(final PersonId personId, final DocumentId fileId, final Instant expires)
	{
		// Past dates are rejected before anything is written, so a failed check leaves no link
		// behind.
		checkExpirationDate(expires);
		final String linkID = _dao.createPublicLink(personId, fileId, expires);

		// The link is read back so callers get it as stored rather than as requested. A missing
		// row right after creation is treated as an internal error.
		final PublicLinkBO newLink = getLink(linkID);
		if(newLink == null)
		{
			throw new RuntimeException(
				"Couldn't retrieve the newly generated link. This should never have happened. Investigate!");
		}
		return newLink;
	}

	@Override
	public PublicLinkBO getLink(final String linkID)
	{
		return this._dao.getPublicLink(linkID);
	}


	@Override
	public ImmutableList<PublicLinkBO> getLinks(final DocumentId fileId)
	{
		return _dao.getPublicLinks(fileId);
	}

	@Override
	public ImmutableSet<DocumentId> hasLinks(final Set<DocumentId> documentsToCheck)
	{
		return _dao.hasLinks(documentsToCheck);
	}

	@Override
	public void deleteLink(final DocumentId fileID, final String linkID)
	{
		this._dao.deleteLink(fileID, linkID);
	}

	@Override
	public void updateLink(final DocumentId fileID, final String linkID, @Nullable final Instant expirationDate,
		@Nullable final String password)
	{
		// A missing link fails with ResourceUnavailableException before any validation or encoding
		// happens.
		final PublicLinkBO oldLink = getLink(linkID);
		ResourceUnavailableException.checkNotNull(oldLink, "The public link with id " + linkID + " was not found.");

		// check the expiration date
		if((expirationDate != null) && !Objects.equals(oldLink.getExpirationDate(), expirationDate))
		{
			// Only a changed date is validated. An update that resends an already past date
			// unchanged, e.g. to set only a password, still succeeds.
			checkExpirationDate(expirationDate);
		}

		// check the password
		final String newPassword;
		// The empty removal marker is passed through unencoded so the DAO can tell it apart. A
		// real password reaches the DAO only as a salted PBKDF2 derived key.
		if(password == null)
		{
			// null means keep the old password
			newPassword = null;
		}
		else if(password.isEmpty())
		{
			// empty string means remove the password
			newPassword = "";
		}
		else
		{
			// otherwise encode the provided password
			newPassword = PASSWORD_ENCODER.encode(password);
		}

		// do the update
		this._dao.updateLink(fileID, linkID, expirationDate, newPassword);
	}

	/**
	 * Stored derived keys can only be checked with the same encoder settings, so changing
	 * PASSWORD_ENCODER makes existing link passwords stop matching.
	 */
	@Override
	public boolean passwordMatches(final String password, final String derivedKey)
	{
		// Salting makes every encode of the same password differ, so keys must be checked with
		// matches and never compared as strings.
		return PASSWORD_ENCODER.matches(password, derivedKey);
	}
}
