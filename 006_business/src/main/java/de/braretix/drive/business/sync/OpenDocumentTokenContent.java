/*
 * Immutable holder for the person and the document version read from an open-document token, as
 * returned by FileSyncService.validateAndParseJWT.
 */
package de.braretix.drive.business.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class OpenDocumentTokenContent
{

  private final PersonId _personId;

  private final DocumentVersionId _versionId;

  /**
   * Both values are stored as given and never reassigned, so the non-null getters return exactly
   * what was passed in.
   */
  public OpenDocumentTokenContent(final PersonId personId, final DocumentVersionId versionId)
  {
    _personId = personId;
    _versionId = versionId;
  }

  @Nonnull
  public PersonId getPersonId()
  {
    return _personId;
  }

  @Nonnull
  public DocumentVersionId getVersionId()
  {
    return _versionId;
  }
}
