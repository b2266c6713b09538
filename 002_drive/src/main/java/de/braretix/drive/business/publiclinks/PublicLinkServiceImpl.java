/*
 * Implements public-link handling by checking inputs, hashing link passwords and passing storage
 * work to the DAO. Creation validates the expiry, encodes any password, lets the DAO insert the
 * row and then reads the link back by its new id, so callers receive the stored object. Updates
 * first load the existing link, validate the expiry only when it changes, and hand the encoded
 * password to the DAO. One static PBKDF2 encoder serves both encoding and passwordMatches, so
 * stored keys are checked with the same settings that produced them.
 */
package de.braretix.drive.business.publiclinks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.exception.ResourceUnavailableException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.publiclinks.PublicLinkDAO;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class PublicLinkServiceImpl implements PublicLinkService
{
  /**
   * Spring's PBKDF2 encoder salts each hash, so encoding one password twice yields different
   * strings; comparisons must go through matches rather than string equality.
   */
  private static final PasswordEncoder PASSWORD_ENCODER = Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_5();

  private final PublicLinkDAO _dao;
  private final Clock _clock;

  @SuppressWarnings("unused")
  @Autowired
  public PublicLinkServiceImpl(final PublicLinkDAO dao, final Clock clock)
  {
    _dao = dao;
    _clock = clock;
  }

  /**
   * Rejects an expiry strictly earlier than the current system instant; an expiry equal to now
   * passes.
   */
  private void checkExpirationDate(final Instant expires) {
    if(expires.isBefore(Instant.now())) {
      throw new IllegalArgumentException("The given expiration date is before the current date.");
    }
  }

  @Override
  public PublicLinkBO createPublicLink(
      final AuthorizationContext authCtx,
      final DocumentId fileId,
      final Instant expires) {
    return createPublicLink(authCtx, fileId, expires, null);
  }

  @Override
  public PublicLinkBO createPublicLink(
      final AuthorizationContext authCtx,
      final DocumentId fileId,
      final Instant expires,
      final @Nullable String password) {
    checkExpirationDate(expires);

    final String encodePassword = maybeEncodePassword(password);
    final String linkID = _dao.createPublicLink(authCtx.getPersonId(),
        fileId,
        authCtx.getNonnullTenantId(),
        expires,
        encodePassword);
    // Reads the new link back through the same lookup clients use; a missing row right after the
    // insert is treated as an internal failure instead of being returned as null.
    final PublicLinkBO newLink = getLink(linkID);
    if (newLink == null)
    {
      throw new RuntimeException(
          "Couldn't retrieve the newly generated link. This should never have happened. Investigate!");
    }
    return newLink;
  }

  @Override
  @Nullable
  public PublicLinkBO getLink(final String linkID)
  {
    return _dao.getPublicLink(linkID);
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
    _dao.deleteLink(fileID, linkID);
  }

  @Override
  public void deleteAllForTenant(final TenantId tenantId)
  {
    _dao.deleteAllForTenant(tenantId);
  }

  @Override
  public void updateLink(
      final DocumentId fileID,
      final String linkID,
      final @Nullable Instant expirationDate,
      final @Nullable String password) {
    final PublicLinkBO oldLink = getLink(linkID);
    ResourceUnavailableException.checkNotNull(oldLink, "The public link with id " + linkID + " was not found.");

    // Validation runs only for a new, differing date: resubmitting the stored expiry unchanged
    // passes even if it already lies in the past, and a null date skips the check and is forwarded
    // as null.
    if (expirationDate != null &&
          !Objects.equals(Objects.requireNonNull(oldLink).getExpirationDate(), expirationDate)) {
      // new date is different from old date ->  date needs to be checked
      checkExpirationDate(expirationDate);
    }

    final String encodePassword = maybeEncodePassword(password);
    _dao.updateLink(fileID, linkID, expirationDate, encodePassword);
  }

  /**
   * Maps null to null (no password change on update), the empty string to the empty string without
   * hashing, and any other text to a PBKDF2 hash.
   */
  private @Nullable String maybeEncodePassword(final @Nullable String password) {
    return password == null ? null :
        (password.isEmpty() ? "" : PASSWORD_ENCODER.encode(password));
  }

  @Override
  public boolean passwordMatches(final String password, final String derivedKey) {
    return PASSWORD_ENCODER.matches(password, derivedKey);
  }
}
