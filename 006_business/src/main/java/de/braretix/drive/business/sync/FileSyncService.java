/*
 * Declares file-sync operations: building a URI that opens a document version for a person,
 * validating and parsing a JWT into person and version, and recording and reading a person's
 * file-sync usage. Methods marked @CheckForNull may return null.
 */
package de.braretix.drive.business.sync;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.sync.model.FileSyncUsageBO;

import javax.annotation.CheckForNull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface FileSyncService
{
  @CheckForNull
  String getOpenDocumentUri(DocumentVersionId documentVersionId, PersonId personId);

  @CheckForNull
  String getHostURL();

  @CheckForNull
  OpenDocumentTokenContent validateAndParseJWT(String token);

  void markFileSyncUsage(PersonId personId, DocumentVersionId fileVersionId);

  @CheckForNull
  FileSyncUsageBO getLastFileSyncUsage(PersonId personId);
}
