package de.braretix.drive.business.publiclinks;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Instant;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Supports creating and handling public links.
 */
public interface PublicLinkService
{
  /** The default validity of a link is that many months. */
  int DEFAULT_EXPIRATION_DATE_IN_MONTHS = 1;

  /**
   * Create a new {@link PublicLinkBO Public Link} to a file.
   *
   * @param authCtx the authorization context of the user
   * @param fileId the database id of the file for which the link is generated
   * @param expires the expiration date of the new link
   * @return the newly created {@link PublicLinkBO}
   */
  default PublicLinkBO createPublicLink(AuthorizationContext authCtx, DocumentId fileId,
      Instant expires)
  {
    // Passes a null password, so the link is created without password protection.
    // PublicLinkServiceImpl overrides this default with the same delegation, so both paths end in
    // the four-argument method and go through its expiry check.
    return createPublicLink(authCtx, fileId, expires, null);
  }

  /**
   * Create a new {@link PublicLinkBO Public Link} protected by a password.
   *
   * @param authCtx the authorization context of the user
   * @param fileId the database id of the file for which the link is generated
   * @param expires the expiration date of the new link
   * @param password the password of the new link
   * @return the newly created {@link PublicLinkBO}
   */
  PublicLinkBO createPublicLink(AuthorizationContext authCtx, DocumentId fileId,
      Instant expires, @Nullable String password);

  /**
   * Retrieves the {@link PublicLinkBO} with the given identifier.
   *
   * @param linkID the identifier of the link
   * @return the {@link PublicLinkBO} or null if the given link could not
   *         be found.
   */
  @Nullable
  PublicLinkBO getLink(String linkID);

  /**
   * Get all public links associated with a file.
   *
   * @param fileID The DocumentId of the file or folder for which the
   *          public links are to be returned.
   * @return list of PublicLinkBO.
   */
  ImmutableList<PublicLinkBO> getLinks(DocumentId fileID);

  /**
   * Quick check for alle files at once, if there are any public links.
   *
   * @param documentsToCheck a set of document IDs to check
   * @return a set of document IDs for which public links were found
   */
  ImmutableSet<DocumentId> hasLinks(Set<DocumentId> documentsToCheck);

  /**
   * Deletes the public link.
   *
   * @param fileID The DocumentId of the file or folder for which the
   *          public link is to be deleted.
   * @param linkID the identifier of the link.
   */
  void deleteLink(DocumentId fileID, String linkID);

  /**
   * Deletes all links for a tenant.
   *
   * @param tenantId The tenantId for which all public links are to be
   *          deleted.
   */
  void deleteAllForTenant(TenantId tenantId);

  /**
   * Updates the expiration date and or password of a public link.
   *
   * @param fileID fileID The DocumentId of the file or folder for which
   *          the public link is to be edited.
   * @param linkID the identifier of the link.
   * @param expirationDate the new expiration date or
   *          <code>null, if the date should not be changed</code>
   * @param password the new password or
   *          <code>null, if the password should not be changed</code>
   */
  void updateLink(DocumentId fileID, String linkID,
      @Nullable Instant expirationDate, @Nullable String password);

  /**
   * Checks if a given password matches the hashed (derived) key.
   *
   * @param password the raw password as text
   * @param derivedKey the hashed representation of the password
   * @return true, if the password matches the derivedKey, false otherwise.
   */
  boolean passwordMatches(String password, String derivedKey);
}
