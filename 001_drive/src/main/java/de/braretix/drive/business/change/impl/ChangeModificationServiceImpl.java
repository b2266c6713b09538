package de.braretix.drive.business.change.impl;

import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.ImmutableSet.copyOf;
import static com.google.common.collect.ImmutableSet.toImmutableSet;
import static com.google.common.collect.Sets.difference;
import static com.google.common.collect.Sets.symmetricDifference;
import static com.google.common.collect.Sets.union;
import static de.braretix.drive.business.document.DocumentPublicity.PUBLIC;
import static de.braretix.drive.business.exception.UnknownResourceBusinessException.checkNotNull;
import static de.braretix.drive.common.document.model.PublishedFilter.ONLY_PUBLISHED;
import static de.braretix.drive.common.document.model.PublishedFilter.PUBLISHED_OR_PRIVATE;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;
import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.document.DocumentPublisher;
import de.braretix.drive.business.document.DocumentTreeModificationService;
import de.braretix.drive.business.document.ItemLockService;
import de.braretix.drive.business.event.DocumentPublicityUpdated;
import de.braretix.drive.business.exception.PermissionDeniedException;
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

/**
 * Creates root changes and applies change version updates. It keeps the first published change of
 * each document version, and the last public version of each document, consistent with the
 * publicity of changes.
 */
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
    public ChangeModificationServiceImpl(
            final DocumentTreeModificationService documentTreeModificationService,
            final ChangeDAO changeDAO,
            final SubFolderDAO subFolderDAO,
            final DocumentVersionDAO documentVersionDAO,
            final DocumentDAO documentDAO,
            final DocumentPublisher documentPublisher,
            final EventBus eventBus,
            final ItemLockService itemLockService)
    {
        _documentTreeModificationService = documentTreeModificationService;
        _changeDAO = changeDAO;
        _subFolderDAO = subFolderDAO;
        _documentVersionDAO = documentVersionDAO;
        _documentDAO = documentDAO;
        _documentPublisher = documentPublisher;
        _eventBus = eventBus;
        _itemLockService = itemLockService;
    }

    /**
     * Returns the newest change matching the filter, creating root folders (and so a first change)
     * when the item has none. Throws PermissionDeniedException when a stricter filter finds
     * nothing but a private change exists.
     */
    @Override
    public ChangeBO getOrCreateNewestChange(final ItemId itemId, final PersonId owner, final PublishedFilter publishedFilter,
            final String purpose)
    {
        // Loads the newest change of this single item, or null if none matches the filter.
        Function<PublishedFilter, ChangeBO> loadNewestChange =
                filter -> _changeDAO.getNewestChangePerItem(ImmutableSet.of(itemId), filter).get(itemId);

        ChangeBO newestChange = loadNewestChange.apply(publishedFilter);
        if (newestChange != null)
        {
            return newestChange;
        }

        if (publishedFilter != PUBLISHED_OR_PRIVATE)
        {
            // check if a newer private change exists. This is an error. We can't create a public change.
            ChangeBO newestPrivateChange = loadNewestChange.apply(PUBLISHED_OR_PRIVATE);
            if (newestPrivateChange != null)
            {
                throw new PermissionDeniedException("can't create a public change because a private version exists");
            }
        }

        // Only reached when no change matches the filter and, for stricter filters, no private
        // change exists either.
        _documentTreeModificationService.createRootFolders(ImmutableMap.of(itemId, owner), purpose);
        return checkNotNull(loadNewestChange.apply(publishedFilter),
                "Created a new change but it can't be loaded or is private " + itemId);
    }

    /**
     * Uses PUBLISHED_OR_PRIVATE, so an item with only private changes counts as existing and gets
     * no second root. Root folders created here have no purpose.
     */
    @Override
    public void createRootFoldersIfNecessary(final Map<ItemId, PersonId> owners)
    {
        ImmutableMap<ItemId, ChangeBO> existing = _changeDAO.getNewestChangePerItem(owners.keySet(), PUBLISHED_OR_PRIVATE);

        // A filtered view over owners; if every item already exists, an empty map is passed on.
        Map<ItemId, PersonId> ownersOfMissing = Maps.filterKeys(owners, Predicates.not(existing.keySet()::contains));

        _documentTreeModificationService.createRootFolders(ownersOfMissing, null);
    }

    @Override
    public void updateChangeVersions(
            final Map<DocumentVersionId, ChangeVersionUpdateModel> changeVersions,
            final Consumer<Runnable> afterCommitCallbackConsumer)
    {
        // The changes are loaded here only to find the items to lock, before the lock is taken.
        ImmutableMap<DocumentVersionId, ChangeBO> changes = _changeDAO.getChangesByIds(changeVersions.keySet());
        ImmutableSet<ItemId> items = changes.values().stream().map(ChangeBO::getItemId).collect(toImmutableSet());

        // all actions which operate on the same items must not execute concurrently!
        _itemLockService.acquireAndExecute(items, () ->
        {
            // 1. load public versions
            ImmutableMap<ItemId, ChangeBO> newestPublicChangesBefore = _changeDAO.getNewestChangePerItem(items, ONLY_PUBLISHED);

            // 2. update
            _changeDAO.updateChangeVersions(changeVersions);

            // 3. load public versions again and calculate the difference.
            ImmutableMap<ItemId, ChangeBO> newestPublicChangesAfter = _changeDAO.getNewestChangePerItem(items, ONLY_PUBLISHED);

            // Items whose newest public change differs in expiration date, or that gained or lost
            // a public change altogether.
            ImmutableSet<ItemId> expirationDateUpdates = updatedItems(newestPublicChangesBefore, newestPublicChangesAfter, ChangeBO::getExpirationDate);

            // 4+5: update the public and private document versions, i.e. also documents which were
            //      not published yet but have now a first private version (because of an expiration date, ...)
            ImmutableMap<DocumentId, DocumentVersionId> updatedDocuments = updateDocumentsAndVersions(changeVersions.keySet());

            // 6. send event
            _eventBus.post(new DocumentPublicityUpdated(updatedDocuments, expirationDateUpdates));

            // 7. publish after commit
            afterCommitCallbackConsumer.accept(() ->
            {
                // determine all items where the newest public change has changed. It is necessary to compute the difference again because
                // some items which appeared in the first difference may have become private again in [4 and 5]
                publishPublicVersions(newestPublicChangesBefore, newestPublicChangesAfter);
            });

            return this;
        });
    }

    /**
     * Compares by change id, so an item is published only when its newest public change itself
     * differs. A mere expiration date update does not count.
     */
    private void publishPublicVersions(
            final ImmutableMap<ItemId, ChangeBO> newestPublicChangesBefore,
            final ImmutableMap<ItemId, ChangeBO> newestPublicChangesAfter)
    {
        ImmutableSet<ItemId> changedItems = updatedItems(newestPublicChangesBefore, newestPublicChangesAfter, ChangeBO::getId);
        _documentPublisher.publishItems(changedItems, newestPublicChangesAfter, ImmutableSet.of(PUBLIC));
    }

    @Nonnull
    private static ImmutableSet<ItemId> updatedItems(
            final Map<ItemId, ChangeBO> newestPublicChangesBefore,
            final Map<ItemId, ChangeBO> newestPublicChangesAfter,
            final Function<? super ChangeBO, ?> func)
    {
        // Compares (item, value) entries of both maps. An item is reported when its value differs
        // or it is present in only one map. For example, before {A→c1, B→c2} and after {A→c1,
        // B→c3, C→c4} give {B, C}.
        SetView<Map.Entry<ItemId, ?>> symmetricDifference =
                symmetricDifference(
                        Maps.transformValues(newestPublicChangesBefore, func).entrySet(),
                        Maps.transformValues(newestPublicChangesAfter, func).entrySet());
        // An item differing on both sides yields two entries; collecting to a set keeps it once.
        return from(symmetricDifference).transform(Map.Entry::getKey).toSet();
    }

    /**
     * Updates the first published changes of the changed document versions and the last public versions of their documents and
     * returns the new last public version of each affected document, or its last private version if it has no public one.
     */
    @Nonnull
    private ImmutableMap<DocumentId, DocumentVersionId> updateDocumentsAndVersions(final Set<DocumentVersionId> changeIds)
    {
        // Reloaded after the update, so isPublic reflects the new state of each change.
        ImmutableMap<DocumentVersionId, ChangeBO> changes = _changeDAO.getChangesByIds(changeIds);

        // Runs before the public pass, so that pass compares against first published changes from
        // which the now-private ones are already removed or replaced.
        ImmutableSet<DocumentVersionId> privateDocuments = markDocumentsPrivate(changes);

        Set<DocumentVersionId> allNewPublicVersions = markDocumentsPublic(changes);

        // the document ids which have changed their first or last published version.
        ImmutableMap<DocumentVersionId, DocumentId>
                documents = _documentVersionDAO.getDocumentIdsOfVersions(union(allNewPublicVersions, privateDocuments));

        // Every document touched by either pass, whether its versions became public or private.
        ImmutableSet<DocumentId> documentsWithPossiblyChangedPublicVersion = copyOf(documents.values());
        _documentDAO.updateLastPublicVersions(documentsWithPossiblyChangedPublicVersion);

        // now each document either has a new last_public_version or is private. Load either the new public version or the new private version.
        ImmutableMap<DocumentId, DocumentVersionId> lastPublicVersions =
                _documentDAO.getLastVersions(documentsWithPossiblyChangedPublicVersion, ONLY_PUBLISHED);
        // Documents with no public version at all. They are disjoint from lastPublicVersions, so
        // the builder below never sees a duplicate key.
        Sets.SetView<DocumentId> missing = Sets.difference(documentsWithPossiblyChangedPublicVersion, lastPublicVersions.keySet());
        ImmutableMap<DocumentId, DocumentVersionId> lastPrivateVersions =
                _documentDAO.getLastVersions(missing, PUBLISHED_OR_PRIVATE);
        return ImmutableMap.<DocumentId, DocumentVersionId>builder().putAll(lastPublicVersions).putAll(lastPrivateVersions).build();
    }

    /**
     * Marks all changes which are not public private.
     *
     * @param changes
     *         the changes which were changed
     *
     * @return the set of all marked document versions
     */
    @Nonnull
    private ImmutableSet<DocumentVersionId> markDocumentsPrivate(final ImmutableMap<DocumentVersionId, ChangeBO> changes)
    {
        // all changes which aren't public
        Set<DocumentVersionId> privateChanges = Maps.filterValues(changes, c -> !c.isPublic()).keySet();

        // Keyed by private change. Inverting gives the document versions that reference any of
        // them.
        ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> nowPossiblePrivateDocumentVersions =
                _documentVersionDAO.getPublishedDocumentsForChange(privateChanges);

        ImmutableSet<DocumentVersionId> affectedDocumentVersions = nowPossiblePrivateDocumentVersions.inverse().keySet();

        // load a new first published change
        ImmutableMap<DocumentVersionId, DocumentVersionId> newPublicChanges =
                _documentVersionDAO.getFirstPublishedChangesForDocumentsVersionsRecursive(affectedDocumentVersions);

        // The deleted and the newly set versions are disjoint, so the two writes never touch the
        // same version.
        _documentVersionDAO.deletePublishedChange(difference(affectedDocumentVersions, newPublicChanges.keySet()));
        _documentVersionDAO.setFirstPublishedChange(newPublicChanges);
        // Returns every affected version, including those that received a replacement change.
        return affectedDocumentVersions;
    }

    /**
     * Marks all changes which are public as public.
     *
     * @return the set of all marked document versions
     */
    @Nonnull
    private Set<DocumentVersionId> markDocumentsPublic(final ImmutableMap<DocumentVersionId, ChangeBO> changes)
    {
        // all changes which are public
        Map<DocumentVersionId, ChangeBO> queue =
                new HashMap<>(Maps.filterValues(changes, ChangeBO::isPublic));

        // Caches the first published change per version across rounds. Absent means none is stored
        // or it cannot be loaded.
        Map<DocumentVersionId, Optional<ChangeBO>> knownPublicVersions = new HashMap<>();

        // collected over all rounds; the children of each newly public document are processed in the next round.
        Map<DocumentVersionId, ChangeBO> allNewPublicVersions = new HashMap<>();
        // Walks down the folder tree. A version is requeued only when a strictly older public
        // change reaches it, so for public changes each version's value only decreases and the
        // loop ends.
        while (!queue.isEmpty())
        {
            // 1. load the first published change for each queued document version which is not known yet
            ImmutableMap<DocumentVersionId, DocumentVersionId> docs =
                    _documentVersionDAO.getFirstPublishedChangesForDocumentVersions(difference(queue.keySet(), knownPublicVersions.keySet()));
            ImmutableMap<DocumentVersionId, ChangeBO> changesByIds = _changeDAO.getChangesByIds(copyOf(docs.values()));

            Map<DocumentVersionId, ChangeBO> newPublicVersions = new HashMap<>();

            // 2. compute the first public change of each document version
            queue.forEach((documentVersionId, change) ->
            {
                if (!change.isPublic())
                {
                    LOG.warn("non public change found and skipped, this should not happen: {}: {}", documentVersionId, change);
                }
                // docs.get may yield null for versions without a stored change. The lookup then
                // yields null, and the value becomes absent.
                Optional<ChangeBO> current =
                        knownPublicVersions.computeIfAbsent(documentVersionId, d -> Optional.fromNullable(changesByIds.get(docs.get(d))));

                // For example, a known change with version 5 and a queued change with version 3
                // replace the known one, and the children are queued with version 3.
                if (!current.isPresent()
                        || !current.get().isPublic()
                        || change.getVersion() < current.get().getVersion())
                {
                    newPublicVersions.put(documentVersionId, change);
                    // update knownPublicVersions with the new change to prevent an endless loop.
                    knownPublicVersions.put(documentVersionId, Optional.of(change));
                }
            });

            allNewPublicVersions.putAll(newPublicVersions);

            // 3. queue the children of the updated document versions.
            ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children =
                    _subFolderDAO.getSubFoldersByIds(newPublicVersions.keySet());
            // The next round holds only children of versions that changed in this round.
            queue.clear();
            newPublicVersions.forEach((documentVersionId, change) ->
                    children.get(documentVersionId)
                            .forEach(childDocumentVersionId ->
                            {
                                ChangeBO existing = queue.get(childDocumentVersionId);
                                // When several parents reach one child in a round, the lowest
                                // version wins. For example, parents with versions 4 and 2 queue
                                // the child with version 2.
                                if (existing == null || existing.getVersion() > change.getVersion())
                                {
                                    queue.put(childDocumentVersionId, change);
                                }
                            }));
        }

        // Written once for all rounds, with the change id as the first published change.
        _documentVersionDAO.setFirstPublishedChange(Maps.transformValues(allNewPublicVersions, ChangeBO::getId));

        return allNewPublicVersions.keySet();
    }
}
