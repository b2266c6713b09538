/*
 * Changes the publication state of item changes and keeps the document tree in step with it. One
 * path makes sure an item has at least one change, creating root folders through the tree service
 * when it has none. The other rewrites change versions while holding item locks. It snapshots each
 * item's newest published change before and after the write, then re-derives which published
 * change each document version points to, walking down sub-folders for newly public ones. Finally
 * it posts a publicity event and hands the caller a callback that republishes items whose newest
 * public change moved.
 */
package de.braretix.drive.business.change.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentPublicity;
import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.event.DocumentPublicityUpdated;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ChangeModificationServiceImpl implements ChangeModificationService
{

	private static final Logger LOG = LoggerFactory.getLogger(ChangeModificationServiceImpl.class);

	private final ChangeDAO _changeDAO;

	private final SubFolderDAO _subFolderDAO;

	private final DocumentVersionDAO _documentVersionDAO;

	private final DocumentDAO _documentDAO;

	private final EventBus _eventBus;

	private final ItemLockService _itemLockService;

	private final DocumentTreeModificationService _documentTreeModificationService;

	private final DocumentPublisher _documentPublisher;


	@Autowired
	public ChangeModificationServiceImpl(final DocumentTreeModificationService documentTreeModificationService,
										 final ChangeDAO changeDAO, final SubFolderDAO subFolderDAO, final DocumentVersionDAO documentVersionDAO,
										 final DocumentDAO documentDAO, final DocumentPublisher documentPublisher, final EventBus eventBus, final ItemLockService itemLockService)
	{
		this._documentTreeModificationService = documentTreeModificationService;
		this._changeDAO = changeDAO;
		this._subFolderDAO = subFolderDAO;
		this._documentVersionDAO = documentVersionDAO;
		this._documentDAO = documentDAO;
		this._documentPublisher = documentPublisher;
		this._eventBus = eventBus;
		this._itemLockService = itemLockService;
	}

	@Override
	public ChangeBO getOrCreateNewestChange(final ItemId itemId, final PersonId owner,
											final PublishedFilter publishedFilter, final String purpose)
	{
		// Wraps the single-item lookup so the same query can be rerun with another filter and
		// again after creation. It yields null when the item has no matching change.
		final Function<PublishedFilter, ChangeBO> loadNewestChange = filter -> this._changeDAO.getNewestChangePerItem(ImmutableSet.of(itemId), filter)
			.get(itemId);
		final ChangeBO newestChange = loadNewestChange.apply(publishedFilter);
		if (newestChange != null)
		{
			return newestChange;
		}
		// A miss under a narrower filter may only mean the newest change is private; in that case
		// nothing is created and the call fails.
		if (publishedFilter != PublishedFilter.PUBLISHED_OR_PRIVATE)
		{
			final ChangeBO newestPrivateChange = loadNewestChange.apply(PublishedFilter.PUBLISHED_OR_PRIVATE);
			if (newestPrivateChange != null)
			{
				throw new PermissionDeniedException("can't create a public change because a private version exists");
			}
		}
		// No change of any kind exists, so root folders are created for this one item and owner
		// and the query is rerun with the caller's filter. If it still finds nothing,
		// UnknownResourceBusinessException.checkNotNull receives the message below.
		this._documentTreeModificationService.createRootFolders(ImmutableMap.of(itemId, owner), purpose);
		return UnknownResourceBusinessException.checkNotNull(loadNewestChange.apply(publishedFilter),
			"Created a new change but it can't be loaded or is private " + itemId);
	}

	@Override
	public void createRootFoldersIfNecessary(final Map<ItemId, PersonId> owners)
	{
		// first check for existing documents and changes, then create missing root folders if necessary
		final ImmutableMap<ItemId, ChangeBO> existing = this._changeDAO.getNewestChangePerItem(owners.keySet(),
			PublishedFilter.PUBLISHED_OR_PRIVATE);
		// filter out the ones which already exist
		final Map<ItemId, PersonId> ownersOfMissing = Maps.filterKeys(owners,
			Predicates.not(((itemId -> existing.keySet().contains(itemId)))));

		// ownersOfMissing is a live filtered view of owners that skips every item with a change
		// under any filter. Root folders are created for the rest, with no purpose.
		this._documentTreeModificationService.createRootFolders(ownersOfMissing, null);
	}

	@Override
	public void updateChangeVersions(final Map<DocumentVersionId, ChangeVersionUpdateModel> changeVersions,
									 final Consumer<Runnable> afterCommitCallbackConsumer)
	{
		// The map keys are change ids. Ids the DAO does not return are dropped, so their items are
		// neither locked nor compared below.
		final ImmutableMap<DocumentVersionId, ChangeBO> changes = this._changeDAO.getChangesByIds(changeVersions.keySet());
		final ImmutableSet<ItemId> items = changes.values().stream()
			.map(ChangeBO::getItemId)
			.collect(ImmutableSet.toImmutableSet());
		// Both snapshots, the write and the event all run while the item locks are held, so no
		// other locked update can slip between the before and after snapshots.
		this._itemLockService.acquireAndExecute(items, () ->
		{
			// Taken before the write; compared with the after-snapshot it shows which items
			// changed visibly.
			final ImmutableMap<ItemId, ChangeBO> newestPublicChangesBefore = this._changeDAO.getNewestChangePerItem(items,
				PublishedFilter.ONLY_PUBLISHED);
			this._changeDAO.updateChangeVersions(changeVersions);
			final ImmutableMap<ItemId, ChangeBO> newestPublicChangesAfter = this._changeDAO.getNewestChangePerItem(items,
				PublishedFilter.ONLY_PUBLISHED);
			// Items whose newest public change now has a different expiration date, including
			// items that gained or lost a public change.
			final ImmutableSet<ItemId> expirationDateUpdates = updatedItems(newestPublicChangesBefore,
				newestPublicChangesAfter, ChangeBO::getExpirationDate);
			// Must follow updateChangeVersions so that the reloaded changes carry their new public
			// flags.
			final ImmutableMap<DocumentId, DocumentVersionId> updatedDocuments = updateDocumentsAndVersions(changeVersions.keySet());
			this._eventBus.post(new DocumentPublicityUpdated(updatedDocuments, expirationDateUpdates));
			// Publishing is deferred to the caller's after-commit hook. The lambda captures both
			// snapshots, so the comparison uses the data read under the lock.
			afterCommitCallbackConsumer.accept(() -> publishPublicVersions(newestPublicChangesBefore, newestPublicChangesAfter));
			return this;
		});
	}

	private void publishPublicVersions(final ImmutableMap<ItemId, ChangeBO> newestPublicChangesBefore,
									   final ImmutableMap<ItemId, ChangeBO> newestPublicChangesAfter)
	{
		// Compares by change id, so an item is republished when its newest public change is a
		// different change, or when it gained or lost one. Only PUBLIC publicity is published.
		final ImmutableSet<ItemId> changedItems = updatedItems(newestPublicChangesBefore, newestPublicChangesAfter,
			ChangeBO::getId);

		this._documentPublisher.publishItems(changedItems, newestPublicChangesAfter,
			ImmutableSet.of(DocumentPublicity.PUBLIC));
	}

	@Nonnull
	private static ImmutableSet<ItemId> updatedItems(final Map<ItemId, ChangeBO> newestPublicChangesBefore,
													 final Map<ItemId, ChangeBO> newestPublicChangesAfter, final Function<? super ChangeBO, ?> func)
	{
		// An item whose value differs puts an entry on both sides, and an item in only one map
		// puts one entry; collecting keys covers both cases. Example by id: before {A=c1, B=c2},
		// after {A=c1, B=c3, C=c4} gives (B,c2), (B,c3), (C,c4) and the result {B, C}.
		final Sets.SetView<Map.Entry<ItemId, ?>> symmetricDifference = Sets.symmetricDifference(
			Maps.transformValues(newestPublicChangesBefore, func).entrySet(),
			Maps.transformValues(newestPublicChangesAfter, func).entrySet());
		return FluentIterable.from(symmetricDifference)
			.transform(Map.Entry::getKey)
			.toSet();
	}

	/**
	 * @return for each affected document its last public version, or its last version if none is public
	 */
	@Nonnull
	private ImmutableMap<DocumentId, DocumentVersionId> updateDocumentsAndVersions(final Set<DocumentVersionId> changeIds)
	{
		// Reloaded rather than passed in, so the public flags reflect the update just written.
		final ImmutableMap<DocumentVersionId, ChangeBO> changes = this._changeDAO.getChangesByIds(changeIds);
		// Private marking runs first, so when public marking reads each version's current
		// published change it already sees the re-pointed or removed values.
		final ImmutableSet<DocumentVersionId> privateDocuments = markDocumentsPrivate(changes);
		final Set<DocumentVersionId> allNewPublicVersions = markDocumentsPublic(changes);

		final ImmutableMap<DocumentVersionId, DocumentId> documents = this._documentVersionDAO.getDocumentIdsOfVersions(
			Sets.union(allNewPublicVersions, privateDocuments));
		// Several versions can belong to one document; copying into a set removes duplicates.
		final ImmutableSet<DocumentId> documentsWithPossiblyChangedPublicVersion = ImmutableSet.copyOf(documents.values());

		this._documentDAO.updateLastPublicVersions(documentsWithPossiblyChangedPublicVersion);
		final ImmutableMap<DocumentId, DocumentVersionId> lastPublicVersions = this._documentDAO.getLastVersions(
			documentsWithPossiblyChangedPublicVersion, PublishedFilter.ONLY_PUBLISHED);

		// Documents with no published version fall back to their last version of any kind. The
		// difference keeps both key sets disjoint, which build() requires because it rejects
		// duplicate keys.
		final Sets.SetView<DocumentId> missing = Sets.difference(documentsWithPossiblyChangedPublicVersion,
			lastPublicVersions.keySet());
		final ImmutableMap<DocumentId, DocumentVersionId> lastPrivateVersions = this._documentDAO.getLastVersions(missing,
			PublishedFilter.PUBLISHED_OR_PRIVATE);
		return ImmutableMap.<DocumentId, DocumentVersionId> builder()
			.putAll(lastPublicVersions)
			.putAll(lastPrivateVersions)
			.build();
	}

	/**
	 * @return the document versions whose published change is one of the now private changes
	 */
	@Nonnull
	private ImmutableSet<DocumentVersionId> markDocumentsPrivate(final ImmutableMap<DocumentVersionId, ChangeBO> changes)
	{
		final Set<DocumentVersionId> privateChanges = Maps.filterValues(changes,
			change -> !change.isPublic())
			.keySet();

		final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> nowPossiblePrivateDocumentVersions = this._documentVersionDAO.getPublishedDocumentsForChange(
			privateChanges);
		// The multimap maps each private change to the versions pointing at it; the inverse's keys
		// are those versions.
		final ImmutableSet<DocumentVersionId> affectedDocumentVersions = nowPossiblePrivateDocumentVersions.inverse()
			.keySet();

		// search for a new published change, if one was deleted
		final ImmutableMap<DocumentVersionId, DocumentVersionId> newPublicChanges = this._documentVersionDAO.getFirstPublishedChangesForDocumentsVersionsRecursive(
			affectedDocumentVersions);

		// document versions which have no published change anymore
		this._documentVersionDAO.deletePublishedChange(
			Sets.difference(affectedDocumentVersions, newPublicChanges.keySet()));
		// Versions with a replacement are re-pointed and the rest lose their published change. The
		// two sets are disjoint by construction.
		this._documentVersionDAO.setFirstPublishedChange(newPublicChanges);
		return affectedDocumentVersions;
	}

	/**
	 * @return the versions whose published change was newly set
	 */
	@Nonnull
	private Set<DocumentVersionId> markDocumentsPublic(final ImmutableMap<DocumentVersionId, ChangeBO> changes)
	{
		// first consider only document versions for which a public change was newly set directly!
		final Map<DocumentVersionId, ChangeBO> queue = new HashMap<>(Maps.filterValues(changes,
			ChangeBO::isPublic));

		// Caches each version's current published change during this walk; absent means none is
		// stored or it could not be loaded. It survives across rounds, so later rounds compare
		// against changes assigned earlier.
		final Map<DocumentVersionId, Optional<ChangeBO>> knownPublicVersions = new HashMap<>();
		// Every version re-pointed during the walk, mapped to its final change; later rounds
		// overwrite earlier entries.
		final Map<DocumentVersionId, ChangeBO> allNewPublicVersions = new HashMap<>();

		// go through all document versions for which a public version was newly set and update the public change recursively
		while (!queue.isEmpty())
		{
			// Only versions not yet cached are looked up, so each version reaches this DAO at most
			// once per call.
			final ImmutableMap<DocumentVersionId, DocumentVersionId> docs = this._documentVersionDAO.getFirstPublishedChangesForDocumentVersions(
				Sets.difference(queue.keySet(), knownPublicVersions.keySet()));
			final ImmutableMap<DocumentVersionId, ChangeBO> changesByIds = this._changeDAO.getChangesByIds(
				ImmutableSet.copyOf(docs.values()));

			final Map<DocumentVersionId, ChangeBO> newPublicVersions = new HashMap<>();

			queue.forEach((documentVersionId, change) ->
			{
				// The first round holds only public changes and later rounds copy changes from
				// them. This only logs; the entry is still handled below.
				if (!change.isPublic())
				{
					LOG.warn("non public change found and skipped, this should not happen: {}: {}", documentVersionId,
						change);
				}
				// docs has no entry for a version without a stored published change.
				// ImmutableMap.get(null) returns null, so such a version is cached as absent.
				final Optional<ChangeBO> current = knownPublicVersions.computeIfAbsent(documentVersionId,
					d -> Optional.fromNullable(changesByIds.get(docs.get(d))));
				// A candidate wins when there is no current change, the current one is not public,
				// or the candidate's version is lower. Example: current 5 with candidate 3 is
				// replaced and the children are queued; candidate 7 leaves it and its subtree
				// alone. A version only moves to a strictly lower number, so the loop ends.
				if (!current.isPresent() || !current.get().isPublic()
					|| change.getVersion() < current.get().getVersion())
				{
					newPublicVersions.put(documentVersionId, change);
					knownPublicVersions.put(documentVersionId, Optional.of(change));
				}
			});

			allNewPublicVersions.putAll(newPublicVersions);

			// Only versions updated this round spread to their sub-folders; unchanged ones stop
			// the walk.
			final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children = this._subFolderDAO.getSubFoldersByIds(
				newPublicVersions.keySet());
			// Cleared before refilling. Children are read from newPublicVersions, not from the
			// queue.
			queue.clear();
			// queue each child with the lowest version change among its updated parents
			newPublicVersions.forEach((documentVersionId, change) ->
			{
				children.get(documentVersionId)
					.forEach(childDocumentVersionId ->
					{
						final ChangeBO existing = queue.get(childDocumentVersionId);
						// A child under several updated parents keeps the lowest version among
						// them. For example, parents at versions 4 and 2 queue the child with 2.
						if (existing == null || existing.getVersion() > change.getVersion())
						{
							queue.put(childDocumentVersionId, change);
						}
					});
			});
		}

		// All new assignments are written once, at the end, as change ids.
		this._documentVersionDAO.setFirstPublishedChange(
			Maps.transformValues(allNewPublicVersions, ChangeBO::getId));
		return allNewPublicVersions.keySet();
	}
}
