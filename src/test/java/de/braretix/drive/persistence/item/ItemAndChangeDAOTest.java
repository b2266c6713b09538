/*
 * Checks items and changes in the database. The first test stores a share, gives a chat a parent,
 * reads both back, and walks deletion: marking, filtering, finding deleted items by age and type
 * or by missing tenant, and removing the rows. The second test inserts three changes of one share
 * directly, only the second with a first published date, and checks the queries for newest, newest
 * published, initial, intermediate and later public changes, plus the count of items per number of
 * changes.
 */
package de.braretix.drive.persistence.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.change.ChangeDAO;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class ItemAndChangeDAOTest extends PersistenceTest {

	@Autowired
	private ItemDAO _itemDAO;

	@Autowired
	private ChangeDAO _changeDAO;

	@Test
	void storesItemsWithParentsAndDeletesThem() {
		final TenantId tenant = TenantId.random();
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		final ItemId chat = new ItemId(ItemType.CHAT, UUID.randomUUID());
		_itemDAO.storeItems(Map.of(share, new ItemCreateModel(share, "Team", tenant)));
		// The chat is never passed to storeItems, yet findItem(chat) below is expected to return
		// it with the share as parent; parents are Guava Optionals.
		_itemDAO.setParents(Map.of(chat, Optional.of(share)));

		final ItemBO item = _itemDAO.findItem(share);
		assertEquals("Team", item.getName());
		assertEquals(tenant, item.getTenantId());
		// A newly stored item is expected to default to public new versions and not deleted.
		assertTrue(item.isNewVersionPublic());
		assertFalse(item.isDeleted());
		assertEquals(Set.of(chat), _itemDAO.getChildren(Set.of(share)).get(share));
		assertEquals(Optional.of(share), _itemDAO.findItem(chat).getParent());
		assertEquals(Set.of(share), _itemDAO.getAllShareIds(tenant));

		_itemDAO.markAsDeleted(Set.of(share));
		// Of the share and the chat, only the share was marked, so only it is returned.
		assertEquals(Set.of(share), _itemDAO.filterDeleted(Set.of(share, chat)));
		// The duration is a minimum age: with zero the share qualifies, with one hour it was
		// deleted too recently.
		assertTrue(_itemDAO.getDeletedItemsForTypes(Duration.ZERO, Set.of(ItemType.SHARE)).contains(share));
		assertFalse(_itemDAO.getDeletedItemsForTypes(Duration.ofHours(1), Set.of(ItemType.SHARE)).contains(share));
		// the tenant of the share does not exist (any more)
		assertTrue(_itemDAO.getDeletedItemsForDeletedTenants(Duration.ZERO).contains(share));

		// Deleting both ids leaves no row for either.
		_itemDAO.deleteItems(Set.of(share, chat));
		assertTrue(_itemDAO.getItems(Set.of(share, chat)).isEmpty());
	}

	@Test
	void findsNewestPublishedAndInitialChanges() {
		final ItemId share = new ItemId(ItemType.SHARE, UUID.randomUUID());
		// Random folder version ids suffice here; no folder versions are created for these
		// changes.
		final DocumentVersionId first = DocumentVersionId.random();
		final DocumentVersionId second = DocumentVersionId.random();
		final DocumentVersionId third = DocumentVersionId.random();
		// The fixed instant has whole milliseconds so it reads back equal.
		final Instant published = Instant.parse("2024-05-01T10:15:30.123Z");
		_changeDAO.insertChanges(List.of(
			_changeDAO.changeCreateModel().setFolderVersion(first).setItemId(share).setVersion(1),
			_changeDAO.changeCreateModel().setFolderVersion(second).setItemId(share).setVersion(2)
				.setFirstPublishedDate(published),
			_changeDAO.changeCreateModel().setFolderVersion(third).setItemId(share).setVersion(3)));

		// Without a filter the highest version, 3, is newest.
		assertEquals(third, _changeDAO.getNewestChangePerItem(Set.of(share)).get(share).getId());
		final ChangeBO newestPublished =
			_changeDAO.getNewestChangePerItem(Set.of(share), PublishedFilter.ONLY_PUBLISHED).get(share);
		assertEquals(second, newestPublished.getId());
		assertEquals(published, newestPublished.getFirstPublishedDate());
		assertEquals(first, _changeDAO.getInitialChangePerItem(Set.of(share)).get(share).getId());
		// Between first and third the result holds first and second but not third.
		assertEquals(Set.of(first, second), _changeDAO.getIntermediateChanges(first, third));
		// After the first change only the second is public; the third has no published date.
		assertEquals(List.of(second), _changeDAO.loadPublicChangesAfter(Set.of(first)).stream().map(ChangeBO::getId).toList());

		final List<ItemId> withTwoChanges = new ArrayList<>();
		// The share has exactly three changes, so a threshold of 3 includes it; other items may
		// also match, hence contains.
		_itemDAO.forEachItemWithAtLeastNChanges(3, withTwoChanges::add);
		assertTrue(withTwoChanges.contains(share));

		// With version 3 deleted, the newest change falls back to version 2.
		_changeDAO.deleteChanges(Set.of(third));
		assertEquals(second, _changeDAO.getNewestChangePerItem(Set.of(share)).get(share).getId());
	}
}
