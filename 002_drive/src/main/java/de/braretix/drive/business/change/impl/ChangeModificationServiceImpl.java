/*
 * Writes to the change history: it returns an item's newest change, creating the item's root
 * folder when there is none, creates missing root folders in bulk, and updates change versions.
 * The update path loads the changes, locks their items, takes the newest published change per item
 * before and after the DAO update, and recomputes the first published change of the affected
 * document versions. Versions whose change became private lose it or get a replacement; newly
 * public changes spread down the subfolder tree. It then posts a DocumentPublicityUpdated event
 * and hands the publishing step to the caller's consumer.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ChangeModificationServiceImpl implements ChangeModificationService {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeModificationServiceImpl.class);

    private final ChangeDAO _changeDAO;

    private final DocumentTreeModificationService _documentTreeModificationService;

    private final SubFolderDAO _subFolderDAO;

    private final DocumentVersionDAO _documentVersionDAO;

    private final DocumentDAO _documentDAO;

    private final EventBus _eventBus;

    private final ItemLockService _itemLockService;

    private final DocumentPublisher _documentPublisher;

    @Autowired
    public ChangeModificationServiceImpl(
            final DocumentTreeModificationService documentTreeModificationService,
            final ChangeDAO changeDAO, final SubFolderDAO subFolderDAO, final DocumentVersionDAO documentVersionDAO,
            final DocumentDAO documentDAO, final DocumentPublisher documentPublisher, final EventBus eventBus,
            final ItemLockService itemLockService) {
        _documentTreeModificationService = documentTreeModificationService;
        _changeDAO = changeDAO;
        _subFolderDAO = subFolderDAO;
        _documentVersionDAO = documentVersionDAO;
        _documentDAO = documentDAO;
        _documentPublisher = documentPublisher;
        _eventBus = eventBus;
        _itemLockService = itemLockService;
    }

    /** {@inheritDoc} */
    @Override
    public ChangeBO getOrCreateNewestChange(final ItemId itemId, final PersonId owner) {
        // The DAO lookup is batched over a set, so a one-element set is passed and the result is
        // read back by the same id; null means the item has no change yet.
        final ChangeBO newestChange = _changeDAO.getNewestChangePerItem(ImmutableSet.of(itemId))
                .get(itemId);
        if (newestChange != null) {
            return newestChange;
        }
        _documentTreeModificationService
                .createRootFolders(ImmutableMap.<ItemId, PersonId> of(itemId, owner));
        // Creating the root folder is expected to produce the item's first change; the second
        // lookup goes through checkNotNull with a message naming the item.
        return UnknownResourceBusinessException.checkNotNull(
            _changeDAO.getNewestChangePerItem(ImmutableSet.of(itemId)).get(itemId),
            "Created a new change but it can't be loaded " + itemId);
    }

    @Override
    public void createRootFoldersIfNecessary(final Map<ItemId, PersonId> owners) {
        final ImmutableMap<ItemId, ChangeBO> existing = _changeDAO.getNewestChangePerItem(owners.keySet());
        // Maps.filterKeys gives a view of owners without the items that already have a change;
        // e.g. owners {A→p, B→q} with existing {A} leaves {B→q}, and if all items exist an empty
        // map is passed on.
        final Map<ItemId, PersonId> ownersOfMissing = Maps.filterKeys(owners, Predicates.not(Predicates.in(existing.keySet())));
        _documentTreeModificationService.createRootFolders(ownersOfMissing);
    }

    @Override
    public void updateChangeVersions(final Map<DocumentVersionId, ChangeVersionUpdateModel> changeVersions,
            final Consumer<Runnable> afterCommitCallbackConsumer) {
        final ImmutableMap<DocumentVersionId, ChangeBO> changes = _changeDAO.getChangesByIds(changeVersions.keySet());
        // Only ids the DAO knows appear in changes, so the items locked below come from the found
        // changes alone.
        final ImmutableSet<ItemId> items = changes.values().stream()
                .map(ChangeBO::getItemId)
                .collect(ImmutableSet.toImmutableSet());
        // all actions which operate on the same items must not execute concurrently!
        _itemLockService.acquireAndExecute(items, () -> {
            // This snapshot is taken inside the lock, before the update, so comparing it with the
            // later one shows only what this update altered.
            final ImmutableMap<ItemId, ChangeBO> newestPublicChangesBefore =
                    _changeDAO.getNewestChangePerItem(items, PublishedFilter.ONLY_PUBLISHED);
            _changeDAO.updateChangeVersions(changeVersions);
            final ImmutableMap<ItemId, ChangeBO> newestPublicChangesAfter =
                    _changeDAO.getNewestChangePerItem(items, PublishedFilter.ONLY_PUBLISHED);
            // Items that gained or lost a newest published change, or whose newest published
            // change has a different expiration date.
            final ImmutableSet<ItemId> expirationDateUpdates = updatedItems(newestPublicChangesBefore,
                    newestPublicChangesAfter, ChangeBO::getExpirationDate);
            final ImmutableMap<DocumentId, DocumentVersionId> updatedDocuments =
                    updateDocumentsAndVersions(changeVersions.keySet());
            _eventBus.post(new DocumentPublicityUpdated(updatedDocuments, expirationDateUpdates));
            // Publishing is not run here but handed to the consumer; the items passed are those
            // whose newest published change id differs between the two snapshots.
            afterCommitCallbackConsumer.accept(() -> _documentPublisher.publishItems(
                    updatedItems(newestPublicChangesBefore, newestPublicChangesAfter, ChangeBO::getId),
                    newestPublicChangesAfter, ImmutableSet.of(DocumentPublicity.PUBLIC)));
            return this;
        });
    }

    private static ImmutableSet<ItemId> updatedItems(final Map<ItemId, ChangeBO> newestPublicChangesBefore,
            final Map<ItemId, ChangeBO> newestPublicChangesAfter, final Function<? super ChangeBO, ?> func) {
        // An entry falls in the symmetric difference when its key is missing from one map or its
        // transformed value differs; e.g. before {A→c1}, after {A→c2, B→c3} with getId yields keys
        // A and B.
        final Sets.SetView<Map.Entry<ItemId, ?>> symmetricDifference = Sets.symmetricDifference(
                Maps.transformValues(newestPublicChangesBefore, func).entrySet(),
                Maps.transformValues(newestPublicChangesAfter, func).entrySet());
        return FluentIterable.from(symmetricDifference).transform(Map.Entry::getKey).toSet();
    }

    /** Updates the first published changes of the changed document versions; returns the last version of each affected document. */
    private ImmutableMap<DocumentId, DocumentVersionId> updateDocumentsAndVersions(final Set<DocumentVersionId> changeIds) {
        // The changes are reloaded after the DAO update so isPublic reflects the new state; the
        // private pass runs before the public pass.
        final ImmutableMap<DocumentVersionId, ChangeBO> changes = _changeDAO.getChangesByIds(changeIds);
        final ImmutableSet<DocumentVersionId> privateDocuments = markDocumentsPrivate(changes);
        final Set<DocumentVersionId> allNewPublicVersions = markDocumentsPublic(changes);
        // Both the versions whose published change was cleared or replaced and the ones newly set
        // are mapped to their documents, then to each document's last version.
        final ImmutableMap<DocumentVersionId, DocumentId> documents = _documentVersionDAO.getDocumentIdsOfVersions(
                Sets.union(allNewPublicVersions, privateDocuments));
        return _documentDAO.getLastVersions(ImmutableSet.copyOf(documents.values()));
    }

    /** Returns the document versions whose published change is one of the now private changes. */
    private ImmutableSet<DocumentVersionId> markDocumentsPrivate(final ImmutableMap<DocumentVersionId, ChangeBO> changes) {
        final Set<DocumentVersionId> privateChanges = Maps.filterValues(changes, change -> !change.isPublic()).keySet();
        // The keys of the inverse are the values of the returned map, i.e. the document versions
        // currently pointing at one of the now private changes.
        final ImmutableSet<DocumentVersionId> affectedDocumentVersions =
                _documentVersionDAO.getPublishedDocumentsForChange(privateChanges).inverse().keySet();
        // search for a new published change, if one was deleted
        final ImmutableMap<DocumentVersionId, DocumentVersionId> newPublicChanges =
                _documentVersionDAO.getFirstPublishedChangesForDocumentsVersionsRecursive(affectedDocumentVersions);
        // document versions which have no published change anymore
        _documentVersionDAO.deletePublishedChange(Sets.difference(affectedDocumentVersions, newPublicChanges.keySet()));
        // Versions without a replacement had their published change deleted just above; the rest
        // now point to the replacement found.
        _documentVersionDAO.setFirstPublishedChange(newPublicChanges);
        return affectedDocumentVersions;
    }

    /** Returns the versions whose published change was newly set. */
    private Set<DocumentVersionId> markDocumentsPublic(final ImmutableMap<DocumentVersionId, ChangeBO> changes) {
        // first consider only document versions for which a public change was newly set directly
        final Map<DocumentVersionId, ChangeBO> queue = new HashMap<>(Maps.filterValues(changes, ChangeBO::isPublic));
        // Caches, per document version, the published change known so far, with an absent Optional
        // for none, so each version is looked up in the DAO at most once across rounds.
        final Map<DocumentVersionId, Optional<ChangeBO>> knownPublicVersions = new HashMap<>();
        final Map<DocumentVersionId, ChangeBO> allNewPublicVersions = new HashMap<>();
        // update the public change recursively down the tree
        while (!queue.isEmpty()) {
            // Only queued versions missing from the cache are queried.
            final ImmutableMap<DocumentVersionId, DocumentVersionId> docs =
                    _documentVersionDAO.getFirstPublishedChangesForDocumentVersions(
                            Sets.difference(queue.keySet(), knownPublicVersions.keySet()));
            final ImmutableMap<DocumentVersionId, ChangeBO> changesByIds =
                    _changeDAO.getChangesByIds(ImmutableSet.copyOf(docs.values()));
            final Map<DocumentVersionId, ChangeBO> newPublicVersions = new HashMap<>();
            queue.forEach((documentVersionId, change) -> {
                if (!change.isPublic()) {
                    // The change is only logged; processing of it continues below.
                    LOG.warn("non public change found and skipped, this should not happen: {}: {}", documentVersionId, change);
                }
                // Versions with no published change, or whose change id is not loaded, become an
                // absent Optional.
                final Optional<ChangeBO> current = knownPublicVersions.computeIfAbsent(documentVersionId,
                        d -> Optional.fromNullable(changesByIds.get(docs.get(d))));
                // The queued change wins when there is no current change, the current one is not
                // public, or the queued one has a lower version; e.g. current version 5 and queued
                // 3 gives 3, while queued 7 keeps 5 and the children are not queued.
                if (!current.isPresent() || !current.get().isPublic() || change.getVersion() < current.get().getVersion()) {
                    newPublicVersions.put(documentVersionId, change);
                    knownPublicVersions.put(documentVersionId, Optional.of(change));
                }
            });
            allNewPublicVersions.putAll(newPublicVersions);
            // Only versions that changed in this round spread to their subfolders, so the loop
            // ends once a round changes nothing.
            final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children =
                    _subFolderDAO.getSubFoldersByIds(newPublicVersions.keySet());
            queue.clear();
            // queue each child with the lowest version change among its updated parents
            newPublicVersions.forEach((documentVersionId, change) -> children.get(documentVersionId)
                    .forEach(childDocumentVersionId -> {
                        final ChangeBO existing = queue.get(childDocumentVersionId);
                        // A child under several updated parents takes the lowest version; parents
                        // with changes at versions 4 and 2 queue the child with version 2.
                        if (existing == null || existing.getVersion() > change.getVersion()) {
                            queue.put(childDocumentVersionId, change);
                        }
                    }));
        }
        // All new first published changes are written in one call, each version mapped to its
        // winning change's id.
        _documentVersionDAO.setFirstPublishedChange(Maps.transformValues(allNewPublicVersions, ChangeBO::getId));
        return allNewPublicVersions.keySet();
    }
}
