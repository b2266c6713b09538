package de.braretix.drive.business.search;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/** Searches a document. */
@ParametersAreNonnullByDefault
public interface DocumentSearchService
{
	/**
	 * Searches for documents.
	 *
	 * @param authorizationContext
	 *            the context of the authorization to get all roles of the caller.
	 * @param searchParameters
	 *            some parameters like limit, sort criteria and so on.
	 *
	 * @return the result of the search.
	 */
	@Nonnull
	DocumentSearchResultBO search(SearchAuthorizationContext authorizationContext, DriveSearchParameters searchParameters)
			throws DocumentSearchException;

	/** Reindexes all documents. */
	void reindexAllDocuments();
}
