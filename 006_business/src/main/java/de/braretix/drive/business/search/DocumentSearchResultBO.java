/*
 * Holds a list of search result entries together with a separate result count, and derives id sets
 * from those entries. The owner and storage id sets come only from entries whose document version
 * is a FileVersionBO, because the class filter drops other versions before the getter runs.
 */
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

/** The result for a document search. */
@ParametersAreNonnullByDefault
public class DocumentSearchResultBO
{
	private final ImmutableList<DocumentSearchResultEntryBO>	_resultEntries;
	/**
	 * Not checked against the size of _resultEntries, so the two may differ.
	 */
	private final long											_numberOfResults;

	public DocumentSearchResultBO(ImmutableList<DocumentSearchResultEntryBO> resultEntries, long numberOfResults)
	{
		_resultEntries = resultEntries;
		_numberOfResults = numberOfResults;
	}

	@Nonnull
	public ImmutableList<DocumentSearchResultEntryBO> getResultEntries()
	{
		return _resultEntries;
	}

	@Nonnull
	public ImmutableSet<DocumentId> getResultDocumentIds()
	{
		// Duplicate ids fold into one, so two entries for versions of the same document yield a
		// single id.
		return FluentIterable.from(getResultEntries()).transform(DocumentSearchResultEntryBO::getId).toSet();
	}

	@Nonnull
	public ImmutableSet<PersonId> getResultOwnerIds()
	{
		// Maps each entry to its version, keeps FileVersionBO instances, reads each owner, and
		// lets toSet merge repeated owners.
		return FluentIterable.from(_resultEntries).
				   transform(DocumentSearchResultEntryBO.TO_DOCUMENT_VERSION_BO).
				   filter(FileVersionBO.class).
				   transform(DocumentVersionBO.GET_OWNER).
				   toSet();
	}

	@Nonnull
	public ImmutableSet<StorageId> getResultStorageIds()
	{
		return FluentIterable.from(_resultEntries).
				   transform(DocumentSearchResultEntryBO.TO_DOCUMENT_VERSION_BO).
				   filter(FileVersionBO.class).
				   transform(FileVersionBO.GET_STORAGE_ID).
				   toSet();
	}

	public long getNumberOfResults()
	{
		return _numberOfResults;
	}
}
