package de.braretix.drive.business.search;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Search service to find documents.
 *
 */
@ParametersAreNonnullByDefault
public interface DocumentSearchService
{

	/**
	 * AppId to search only JUST DRIVE document types
	 */
	public static String JUST_DRIVE_APP_ID = "DRIVE";

	/**
	 * Performs a search query against the solr index.
	 *
	 * @param authCtx the authorization context restricting the visible documents
	 * @param searchParameters the search parameters
	 * @return the documents match the search query in the given search context.
	 * @throws DocumentSearchException if the solr query fails
	 */
	@Nonnull
	DocumentSearchResultBO search(SearchAuthorizationContext authCtx,
		DriveSearchParameters searchParameters) throws DocumentSearchException;

	/**
	 * Reindex existing documents:
	 * 1. Remove existing Documents with {@link #JUST_DRIVE_APP_ID} from solr.
	 * 2. Queue all documents for reindexing.
	 */
	void reindexAllDocuments();
}
