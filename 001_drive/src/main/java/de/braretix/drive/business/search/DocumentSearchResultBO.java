package de.braretix.drive.business.search;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Result of a {@link DocumentSearchService#search(SearchAuthorizationContext, de.braretix.drive.business.search.DriveSearchParameters)}.
 *
 */
@ParametersAreNonnullByDefault
public class DocumentSearchResultBO
{
	/** All document entries found for the search query */
	private final ImmutableList<DocumentSearchResultEntryBO> _resultEntries;

	/** The total number of results. This might be greater then the available number of {@link #getResultEntries()} due to considered paging parameters */
	private final long _numberOfResults;

	/**
	 * @param resultEntries all available result entries
	 * @param numberOfResults the number of available results. Usually greater then the result entries due to paging.
	 */
	public DocumentSearchResultBO(final ImmutableList<DocumentSearchResultEntryBO> resultEntries, final long numberOfResults)
	{
		// The count is not checked against resultEntries. With 120 hits and a page of 20, it is
		// 120 while at most 20 entries are held.
		_resultEntries = resultEntries;
		_numberOfResults = numberOfResults;
	}

	/** Returns all document entries found for the search query */
	@Nonnull
	public ImmutableList<DocumentSearchResultEntryBO> getResultEntries()
	{
		return _resultEntries;
	}

	/** @return the ids of all documents referenced by the {@link #getResultEntries()}. */
	@Nonnull
	public ImmutableSet<DocumentId> getResultDocumentIds()
	{
		// Returned as a set, so several entries for the same document yield one id.
		return FluentIterable.from(getResultEntries()).transform(DocumentSearchResultEntryBO::getId).toSet();
	}

	/** @return all owner ids of files in the {@link #getResultEntries()}. Excludes owner ids of folders.  */
	@Nonnull
	public ImmutableSet<PersonId> getResultOwnerIds()
	{
		// Filtering on FileVersionBO drops folder versions. Files sharing an owner collapse into
		// one id.
		return FluentIterable.from(_resultEntries) //
		    .transform(DocumentSearchResultEntryBO.TO_DOCUMENT_VERSION_BO) //
		    .filter(FileVersionBO.class) //
		    .transform(DocumentVersionBO.GET_OWNER) //
		    .toSet();
	}

	/** @return all {@link StorageId}s of files in the {@link #getResultEntries()}. Excludes folders. */
	@Nonnull
	public ImmutableSet<StorageId> getResultStorageIds()
	{
		// This uses the same file-only filter as the owner ids. Files sharing a storage id are
		// listed once.
		return FluentIterable.from(_resultEntries) //
		    .transform(DocumentSearchResultEntryBO.TO_DOCUMENT_VERSION_BO) //
		    .filter(FileVersionBO.class) //
		    .transform(FileVersionBO.GET_STORAGE_ID) //
		    .toSet();
	}

	/**
	 * @return the total number of results available to the client. This might be greater then the result entries returned due to paging.
	 */
	public long getNumberOfResults()
	{
		return _numberOfResults;
	}
}
