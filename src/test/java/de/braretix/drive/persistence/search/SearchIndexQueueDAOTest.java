/*
 * Checks the search index queue. Entries are either inserted directly or derived from item
 * parents, owners and items, and they are read back through getEntries, which marks what it hands
 * out as in progress. The test builds a share and a chat whose parent is that share, each with one
 * folder change and one file. It records the four document ids so the helpers ignore queue entries
 * that other tests left behind. Each block reads and deletes its entries, so the next block starts
 * with none for these documents.
 */
package de.braretix.drive.persistence.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.folder.FolderVersionCreateModel;
import de.braretix.drive.persistence.item.ItemDAO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryBO;
import de.braretix.drive.persistence.search.model.SearchIndexQueueEntryId;
import de.braretix.drive.persistence.search.model.SearchIndexType;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SearchIndexQueueDAOTest extends PersistenceTest {

	/**
	 * A cut-off one hour after NOW. Entries marked in progress at NOW lie before it, so reads with
	 * LATER see them again, while reads with NOW do not.
	 */
	private static final Instant LATER = NOW.plusSeconds(3600);

	@Autowired
	private SearchIndexQueueDAO _searchIndexQueueDAO;
	@Autowired
	private ItemDAO _itemDAO;

	/**
	 * Must be set before the first entries() call, because that helper filters on it. It includes
	 * the change documents because the derived inserts can queue those too.
	 */
	private Set<DocumentId> _documents;

	@Test
	void queuesDocumentsAndHandsThemOutOnce() {
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		final ItemId chat = new ItemId(ItemType.CHAT, UUID.randomUUID());
		// Makes the share the parent of the chat, which is what insertAllDocumentsOfItemParents
		// follows below.
		_itemDAO.setParents(Map.of(chat, Optional.of(share)));
		final FolderVersionCreateModel shareChange = newChange(share, 1);
		final DocumentId shareFile = newFile(shareChange.getId(), shareChange.getId(), "a.txt").getDocumentId();
		final FolderVersionCreateModel chatChange = newChange(chat, 1);
		final DocumentId chatFile = newFile(chatChange.getId(), chatChange.getId(), "b.txt").getDocumentId();
		_documents = Set.of(shareFile, shareChange.getDocumentId(), chatFile, chatChange.getDocumentId());

		_searchIndexQueueDAO.insert(List.of(
			_searchIndexQueueDAO.createModel().setDocumentId(shareFile).setIndexType(SearchIndexType.METADATA)));
		// The first read hands out the single METADATA entry and marks it in progress at NOW.
		final List<SearchIndexQueueEntryBO> handedOut = entries(NOW);
		assertEquals(Map.of(shareFile, SearchIndexType.METADATA), typesOf(handedOut));
		// handed out entries are in progress from now on: not handed out again unless the caller gives them back
		assertTrue(entries(NOW).isEmpty());
		// Giving the ids back clears the in-progress mark, so the same entry is handed out again
		// with the NOW cut-off.
		_searchIndexQueueDAO.unmarkEntriesInProgress(idsOf(handedOut));
		assertEquals(Map.of(shareFile, SearchIndexType.METADATA), typesOf(entries(NOW)));
		_searchIndexQueueDAO.delete(idsOf(handedOut));
		// Reading with LATER would also return an entry still marked in progress, so an empty
		// result shows the row itself is gone.
		assertTrue(entries(LATER).isEmpty());

		// Only documents of the share's child item are queued: the chat's file and change. The
		// share's own documents are not.
		_searchIndexQueueDAO.insertAllDocumentsOfItemParents(Set.of(share), SearchIndexType.ALL);
		assertEquals(Map.of(chatFile, SearchIndexType.ALL, chatChange.getDocumentId(), SearchIndexType.ALL),
			typesOf(deleteAll()));
		// Queuing by owner picks up the two files but neither change document, as the expected map
		// shows.
		_searchIndexQueueDAO.insertAllDocumentsOfOwner(Set.of(OWNER), SearchIndexType.DELETE);
		assertEquals(Map.of(shareFile, SearchIndexType.DELETE, chatFile, SearchIndexType.DELETE), typesOf(deleteAll()));
		// Queuing by item covers the share's own file and change, and not the chat's.
		_searchIndexQueueDAO.insertAllDocumentsOfItems(Set.of(share), SearchIndexType.EXPIRATION_DATE);
		assertEquals(Map.of(shareFile, SearchIndexType.EXPIRATION_DATE,
			shareChange.getDocumentId(), SearchIndexType.EXPIRATION_DATE), typesOf(deleteAll()));
	}

	/**
	 * Hands out this test's entries that are not in progress since before the given time.
	 */
	private List<SearchIndexQueueEntryBO> entries(final Instant inProgressBefore) {
		// NOW is passed as the first argument to getEntries, and the limit of 10,000 is meant to
		// be wide enough that this test's entries are among those returned despite rows from other
		// tests.
		return _searchIndexQueueDAO.getEntries(NOW, inProgressBefore, 10_000).stream()
			.filter(entry -> _documents.contains(entry.getDocumentId()))
			.toList();
	}

	/**
	 * Reads with the LATER cut-off so nothing marked in progress is missed, then deletes exactly
	 * what was read.
	 */
	private List<SearchIndexQueueEntryBO> deleteAll() {
		final List<SearchIndexQueueEntryBO> entries = entries(LATER);
		_searchIndexQueueDAO.delete(idsOf(entries));
		return entries;
	}

	private static Set<SearchIndexQueueEntryId> idsOf(final List<SearchIndexQueueEntryBO> entries) {
		return entries.stream().map(SearchIndexQueueEntryBO::getId).collect(Collectors.toSet());
	}

	/**
	 * Collectors.toMap throws on a duplicate key, so each comparison also proves there is only one
	 * queued entry per document.
	 */
	private static Map<DocumentId, SearchIndexType> typesOf(final List<SearchIndexQueueEntryBO> entries) {
		return entries.stream()
			.collect(Collectors.toMap(SearchIndexQueueEntryBO::getDocumentId, SearchIndexQueueEntryBO::getIndexType));
	}
}
