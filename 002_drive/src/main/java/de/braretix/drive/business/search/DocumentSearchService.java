/*
 * Runs a document search for a person's authorization context and returns one page of resolved
 * hits plus a total count.
 */
package de.braretix.drive.business.search;

import de.braretix.drive.business.authorization.PersonAuthorizationContext;

public interface DocumentSearchService
{
  DocumentSearchResultBO search(PersonAuthorizationContext authCtx, DriveSearchParameters searchParameters)
      throws DocumentSearchException;
}
