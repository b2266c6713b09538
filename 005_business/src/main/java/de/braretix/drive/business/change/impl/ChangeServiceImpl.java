/*
 * Builds, for each change of an item, the document version tree that change produced and the
 * file-level triggers between one change's tree and the next, and hands simple lookups and
 * deletions to the DAOs. Changes are cut into chunks of CHANGES_PARTITION_SIZE. For each chunk,
 * three batched DAO calls load the new document versions, their sub folders and the version
 * objects, and every change in the chunk is wrapped with these shared maps.
 * AllChangesWithTreeIterator then builds each tree in memory, reusing nodes of the previous
 * change's tree, and AllChangesWithTriggersIterator diffs each tree against the tree before it.
 * Both iterators are lazy and keep state, so the input order of changes decides which tree counts
 * as the previous one.
 */
package de.braretix.drive.business.change.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.change.ChangeTrigger;
import de.braretix.drive.business.change.ChangeWithTree;
import de.braretix.drive.business.change.ChangeWithTriggers;
import de.braretix.drive.business.change.DeleteFileTrigger;
import de.braretix.drive.business.change.DriveChangePublisher;
import de.braretix.drive.business.change.NewFileTrigger;
import de.braretix.drive.business.document.DocumentVersionTree;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ChangeServiceImpl implements ChangeService {

    /**
     * Size of the chunks in which changes are processed.
     */
    private static final int CHANGES_PARTITION_SIZE = 100;

    private final ChangeDAO _changeDAO;
    private final SubFolderDAO _subFolderDAO;
    private final DocumentSupportDAO _documentSupportDAO;
    private final DocumentVersionDAO _documentVersionDAO;
    private final DriveChangePublisher _driveChangePublisher;

    @Autowired
    public ChangeServiceImpl(final ChangeDAO changeDAO,
                             final SubFolderDAO subFolderDAO,
                             final DocumentVersionDAO documentVersionDAO,
                             final DocumentSupportDAO documentSupportDAO,
                             final DriveChangePublisher driveChangePublisher) {
        _changeDAO = changeDAO;
        _subFolderDAO = subFolderDAO;
        _documentVersionDAO = documentVersionDAO;
        _documentSupportDAO = documentSupportDAO;
        _driveChangePublisher = driveChangePublisher;
    }

    @Override
    public ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(
            Set<? extends ItemId> items, final PublishedFilter publishedFilter) {
        return _changeDAO.getNewestChangePerItem(items, publishedFilter);
    }

    @Override
    public ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(
            final Set<DocumentVersionId> ids) {
        return _changeDAO.getChangesByIds(ids);
    }

    /**
     * Returns an iterator over all changes in an item.
     *
     * @param itemId of the item the change is for
     * @return an iterator over all changes in the item
     */
    @Nonnull
    private Iterator<ChangeWithDocuments> getAllChangesWithDocuments(
            final ItemId itemId) {
        // The change list for the item is loaded in a single DAO call. Document data is fetched
        // later, chunk by chunk, as the returned iterator advances.
        return convertChangesToChangeWithDocuments(_changeDAO.
                getAllChangesForItem(itemId));
    }

    @Nonnull
    private Iterator<ChangeWithDocuments> convertChangesToChangeWithDocuments(
            final List<ChangeBO> changes) {
        // Lists.partition gives consecutive sublist views, e.g. 250 changes become chunks of 100,
        // 100 and 50. An empty list gives no chunks and so an empty iterator.
        final List<List<ChangeBO>> changeChunks = Lists.partition(changes,
                CHANGES_PARTITION_SIZE);

        // The transform is lazy, so a chunk's three DAO queries run only when iteration reaches
        // that chunk. Concat flattens the per-chunk iterators while keeping the order of the
        // changes.
        return Iterators.<ChangeWithDocuments>concat(
                Iterators.<List<ChangeBO>, Iterator<ChangeWithDocuments>>transform(
                        changeChunks.iterator(),
                        new NullPermeableFunction<List<ChangeBO>, Iterator<ChangeWithDocuments>>() {
                    @Override
                    protected Iterator<ChangeWithDocuments> applySafe(
                            final List<ChangeBO> changeChunk) {
                        return changeWithDocumentsIterator(changeChunk);
                    }
                }));
    }

    /**
     * Returns an iterator over all changes in an item with the respective file
     * tree for that change.
     *
     * @param itemId of the item to return changes for
     * @return an iterator over all changes in the item
     */
    public Iterator<ChangeWithTree> getAllChangesWithDocumentTree(
            final ItemId itemId) {
        // Nothing is queried beyond the change list until the caller iterates. Each call starts
        // with an empty set of reusable tree nodes.
        return new AllChangesWithTreeIterator(
                getAllChangesWithDocuments(itemId));
    }

    @Override
    @Nonnull
    public ImmutableList<ChangeWithTree> getAllChangesWithDocumentTree(
            final List<ChangeBO> changes) {
        final Iterator<ChangeWithDocuments> concat =
                convertChangesToChangeWithDocuments(changes);
        // copyOf drains the iterator, so every chunk is queried before this returns. Trees build
        // on one another in the order of the given list.
        return ImmutableList.copyOf(new AllChangesWithTreeIterator(concat));
    }

    /**
     * Returns an iterator over changes with their new documents fetched. The
     * new document versions of all given changes are loaded together with
     * their sub folders, so the actual tree can be constructed in memory for
     * each change.
     *
     * @param changeChunk to read documents for
     * @return an iterator over changes with all new documents in them
     */
    @Nonnull
    private Iterator<ChangeWithDocuments> changeWithDocumentsIterator(
            final List<ChangeBO> changeChunk) {
        // A change's id is a DocumentVersionId. It is later used as the root of that change's
        // tree.
        final ImmutableSet<DocumentVersionId> changeIds = FluentIterable.
            from(changeChunk).
            transform(new Function<ChangeBO, DocumentVersionId>() {
                public DocumentVersionId apply(final ChangeBO change) {
                    return change.getId();
                }
            }).
            toSet();

        // fetch all new documents of all changes
        final ImmutableSet<DocumentVersionId> newDocumentIds =
                ImmutableSet.copyOf(_documentVersionDAO.
                getNewDocumentsForChange(changeIds).values());

        // fetch all sub folders of all found documents
        final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId>
                childrenById = _subFolderDAO.getSubFoldersByIds(newDocumentIds);

        // fetch all these documents and sub folders
        final ImmutableSet<DocumentVersionId> allDocuments = ImmutableSet.
                <DocumentVersionId>builder().
                addAll(childrenById.values()).
                addAll(newDocumentIds).
                build();
        // The builder drops duplicates, so a version reached both as a new document and as a sub
        // folder is requested only once. Every change of the chunk shares the resulting map.
        final ImmutableMap<DocumentVersionId, DocumentVersionBO>
                documentsById = _documentSupportDAO.
                getDocumentVersionsByIds(allDocuments);

        // Each change gets the chunk-wide maps, not a subset filtered to its own documents. Tree
        // building picks out its own part by starting at the change's id.
        return Iterators.<ChangeBO, ChangeWithDocuments>transform(
            changeChunk.iterator(),
            ChangeWithDocuments.
                    createFunction(childrenById, documentsById));
    }

    /**
     * Returns a recursive function that resolves a version id to a tree node. If the id is among
     * the previous change's nodes, that node is returned unchanged and its children are not looked
     * at again. Otherwise a new node is built from documentsById, and its children are resolved by
     * applying the same function to each child id. Example: the previous tree has nodes {A, B} and
     * the new root R has children {A, C}. A is reused as it is, while C and its descendants are
     * built from the chunk maps.
     */
    @Nonnull
    private static Function<DocumentVersionId, DocumentVersionTree>
            createTreeFunction(
            final Map<DocumentVersionId, DocumentVersionTree> oldTrees,
            final Map<DocumentVersionId, DocumentVersionBO> documentsById,
            final SetMultimap<DocumentVersionId, DocumentVersionId> childrenById) {
        return new NullPermeableFunction<DocumentVersionId, DocumentVersionTree>() {
            @Override
            protected DocumentVersionTree applySafe(
                    final DocumentVersionId input) {
                final DocumentVersionTree oldTree = oldTrees.get(input);
                if (oldTree != null) {
                    return oldTree;
                }
                // Passing this to transform is what makes the recursion go down through
                // childrenById.
                return new DocumentVersionTree(documentsById.get(input),
                        FluentIterable.from(childrenById.get(input)).
                        transform(this).
                        toSet());
            }
        };
    }

    /**
     * Deletions are found by DocumentId and additions by DocumentVersionId. A document that stays
     * but gets a new version therefore yields only a NewFileTrigger, with no delete. Example: old
     * {d1:v1, d2:v2} and new {d1:v3, d3:v4} give DeleteFileTrigger(d2), NewFileTrigger(v3) and
     * NewFileTrigger(v4).
     */
    @Nonnull
    @VisibleForTesting
    static ImmutableSet<ChangeTrigger> getChangesBetweenTrees(
            @Nullable final DocumentVersionTree oldTree,
            final DocumentVersionTree newTree) {
        // A null old tree counts as empty, so for the first change every file becomes a
        // NewFileTrigger.
        final FluentIterable<FileVersionBO> oldFiles =
                oldTree == null ?
                FluentIterable.<FileVersionBO>of() :
                oldTree.getAllFiles();
        // uniqueIndex throws IllegalArgumentException on a repeated key. So a tree must hold at
        // most one file version per document, and each version at most once.
        final ImmutableMap<DocumentId, FileVersionBO> oldFilesByDocumentId =
                oldFiles.uniqueIndex(DocumentVersionBO.GET_DOCUMENT_ID);
        final ImmutableMap<DocumentVersionId, FileVersionBO>
                oldFilesByVersionId =
                oldFiles.uniqueIndex(DocumentVersionBO::getId);
        final ImmutableMap<DocumentVersionId, FileVersionBO>
                newFilesByVersionId = newTree.getAllFiles().
                        uniqueIndex(DocumentVersionBO::getId);
        final ImmutableMap<DocumentId, FileVersionBO> newFilesByDocumentId =
                newTree.getAllFiles().
                        uniqueIndex(DocumentVersionBO.
                                GET_DOCUMENT_ID);

        final ImmutableSet.Builder<ChangeTrigger> result =
                ImmutableSet.builder();
        // Documents that are present in the old tree but absent from the new one.
        for (final DocumentId deleted : Sets.difference(
                oldFilesByDocumentId.keySet(), newFilesByDocumentId.keySet())) {
            result.add(new DeleteFileTrigger(deleted));
        }

        // Versions new to this tree, including new versions of documents that already existed.
        for (final DocumentVersionId added : Sets.difference(
                newFilesByVersionId.keySet(), oldFilesByVersionId.keySet())) {

            final FileVersionBO newFileVersion = newFilesByVersionId.
                    get(added);
            if (newFileVersion != null) {
                result.add(new NewFileTrigger(newFileVersion));
            }
        }
        return result.build();
    }

    /**
     * Returns an iterator over all changes in an item with all the triggers of
     * that change.
     *
     * @param itemId of the item to return
     * @return an iterator over all changes in the item with all of the triggers
     */
    public Iterator<ChangeWithTriggers> getAllChangesWithTriggers(
            final ItemId itemId) {
        // Chains the lazy stages: the item's changes, then their trees, then their triggers. DAO
        // work happens chunk by chunk as the caller iterates.
        return new AllChangesWithTriggersIterator(
                getAllChangesWithDocumentTree(itemId));
    }

    /**
     * Only the item ids are loaded up front. Each supplier loads nothing until it is called, and
     * each call starts a fresh iterator with its own previous-tree state.
     */
    public Iterable<Supplier<Iterator<ChangeWithTriggers>>>
        getAllChangesWithTriggers() {
        final ImmutableSet<ItemId> allItemIds = _changeDAO.getAllItemIds();
        return allItemIds.stream()
                .map(itemId -> (Supplier<Iterator<ChangeWithTriggers>>) () -> getAllChangesWithTriggers(itemId))
                .collect(ImmutableList.toImmutableList());
    }

    @Override
    public ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(
            final Set<ItemId> itemIds) {
        return _changeDAO.loadAuthorOfFirstChange(itemIds);
    }

    @Override
    public void deleteChanges(final Set<DocumentVersionId> changeIds) {
        // Turns the DAO's version-to-item map around into item-to-versions, so removals can be
        // published per item. Ids that the DAO returns no item for are never published.
        final ImmutableSetMultimap.Builder<ItemId, DocumentVersionId> changesPerItem = ImmutableSetMultimap.builder();
        _documentVersionDAO.getItemIdsOfDocumentVersions(changeIds)
                .forEach((documentVersionId, itemId) -> changesPerItem.put(itemId, documentVersionId));

        // The item lookup runs before this delete. Publishing happens only after the delete
        // returns, so if it throws, nothing is published.
        _changeDAO.deleteChanges(changeIds);

        _driveChangePublisher.publishRemovedChange(changesPerItem.build());
    }

    /**
     * Iterates over all changes in an item with the respective file tree for
     * that change.
     *
     * Takes in an iterator of changes together with their documents.
     *
     * The iterator reuses the tree nodes of the previous change where a
     * document version is unchanged. The produced tree can be converted to a
     * list of {@link ChangeTrigger}s via
     * {@link #getChangesBetweenTrees(de.braretix.drive.business.document.DocumentVersionTree, de.braretix.drive.business.document.DocumentVersionTree)}.
     */
    @ParametersAreNonnullByDefault
    private static final class AllChangesWithTreeIterator
            extends AbstractIterator<ChangeWithTree> {
        /**
         * The change stream whose order fixes which tree each new tree may reuse nodes from.
         */
        private final Iterator<ChangeWithDocuments> _changesWithDocs;
        /**
         * All nodes of the tree produced last, indexed by version id. It starts empty, so the
         * first change's tree is built wholly from its chunk maps.
         */
        private ImmutableMap<DocumentVersionId, DocumentVersionTree>
                _lastTreeNodes = ImmutableMap.of();

        private AllChangesWithTreeIterator(
            final Iterator<ChangeWithDocuments> changesWithDocs) {
            _changesWithDocs = changesWithDocs;
        }

        @Override
        protected ChangeWithTree computeNext() {
            // Under the AbstractIterator contract, the null returned after endOfData is ignored.
            if (!_changesWithDocs.hasNext()) {
                endOfData();
                return null;
            }
            final ChangeWithDocuments change = _changesWithDocs.next();

            // The change's own id is the root. Nodes from the previous change are reused wherever
            // the same version id is reached.
            final DocumentVersionTree tree = createTreeFunction(_lastTreeNodes,
                    change._documentsById, change._childrenById).
                    apply(change._change.getId());
            // This replaces the old index with the nodes of the current tree only, so reuse
            // reaches back just one change. Maps.uniqueIndex throws if a version id occurs twice
            // among the nodes.
            _lastTreeNodes = Maps.uniqueIndex(tree.getAllNodes(),
                    new Function<DocumentVersionTree, DocumentVersionId>() {
                        @Override
                        public DocumentVersionId apply(
                                final DocumentVersionTree input) {
                            return input.getId();
                        }
                    });

            return new ChangeWithTree(change._change, tree);
        }
    }

    /**
     * Iterates over all changes in an item with all their triggers. Triggers
     * are the individual atomic changes of a {@link ChangeWithTree}, i.e. the
     * instruction how to go from a parent to a specific change.
     */
    @ParametersAreNonnullByDefault
    private static final class AllChangesWithTriggersIterator
            extends AbstractIterator<ChangeWithTriggers> {
        /**
         * Trees in change order. Each one is diffed against the tree before it.
         */
        private final Iterator<ChangeWithTree> _changesWithTree;
        /**
         * Null until the first change has been handled, so that change's triggers list all of its
         * files as new.
         */
        @CheckForNull
        private DocumentVersionTree _oldTree = null;
        
        AllChangesWithTriggersIterator(
                final Iterator<ChangeWithTree> changesWithTree) {
            _changesWithTree = changesWithTree;
        }

        @Override
        protected ChangeWithTriggers computeNext() {
            if (!_changesWithTree.hasNext()) {
                endOfData();
                return null;
            }
            final ChangeWithTree change = _changesWithTree.next();
            // The diff must be taken before _oldTree is replaced, or a change would be compared
            // with itself and yield no triggers.
            final ImmutableSet<ChangeTrigger> triggers =
                    getChangesBetweenTrees(_oldTree, change.getTree());

            _oldTree = change.getTree();

            // The change date is the date of the root document version of the change's tree.
            final DateTime changeDate =
                    change.getTree().getDocumentVersion().getChangeDate();
            // An absent owner is passed on as null.
            return new ChangeWithTriggers(change.getChange(), triggers, null,
                    change.getTree().getOwner().orElse(null), changeDate);
        }
    }

    /**
     * {@link ChangeBO} with all documents along with children that were
     * acquired in the same change.
     */
    @ParametersAreNonnullByDefault
    private static final class ChangeWithDocuments {
        /**
         * The change being wrapped, whose id is the root of its tree.
         */
        private final ChangeBO _change;
        /**
         * Versions of the whole chunk, not only this change's. Every change in the chunk holds the
         * same map.
         */
        private final ImmutableMap<DocumentVersionId, DocumentVersionBO>
                _documentsById;
        /**
         * Child version ids of every new document in the chunk, one level per lookup. Tree
         * building follows these links recursively.
         */
        private final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId>
                _childrenById;

        private ChangeWithDocuments(final ChangeBO change,
                final ImmutableMap<DocumentVersionId, DocumentVersionBO>
                        documentsById,
                final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId>
                        childrenById) {
            _change = change;
            _documentsById = documentsById;
            _childrenById = childrenById;
        }

        /**
         * Wraps each change of a chunk with the same two chunk-wide maps.
         */
        @Nonnull
        private static Function<ChangeBO, ChangeWithDocuments>
                createFunction(
                final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId>
                        childrenById,
                final ImmutableMap<DocumentVersionId, DocumentVersionBO>
                        documementsById) {
            return new NullPermeableFunction<ChangeBO, ChangeWithDocuments>() {
                @Override
                protected ChangeWithDocuments applySafe(final ChangeBO input) {
                    return new ChangeWithDocuments(input, documementsById,
                            childrenById);
                }
            };
        }
    }
}
