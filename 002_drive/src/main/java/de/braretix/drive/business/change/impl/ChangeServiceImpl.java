/*
 * Turns the stored changes of an item into one document version tree per change, and then into
 * file triggers, while a few methods only pass calls through to the change DAO. Changes are split
 * into chunks of CHANGES_PARTITION_SIZE. Each chunk's new documents, sub-folder links and document
 * versions are loaded with one round of DAO queries when iteration reaches that chunk.
 * AllChangesWithTreeIterator builds each change's tree and reuses the nodes of the previous
 * change's tree. AllChangesWithTriggersIterator then compares each tree with the one before it.
 * Both iterators carry state from one element to the next, so they must be read in order, and a
 * new pass needs a new iterator.
 */
package de.braretix.drive.business.change.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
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
import de.braretix.drive.business.change.NewFileTrigger;
import de.braretix.drive.business.document.DocumentVersionTree;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.ObjectUtil;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentVersionDAO;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link ChangeService}.
 */
@Service
public class ChangeServiceImpl implements ChangeService {

    /**
     * Upper bound on changes per round of DAO queries: 250 changes become chunks of 100, 100 and
     * 50, so three rounds of three queries each.
     */
    private static final int CHANGES_PARTITION_SIZE = 100;

    private final ChangeDAO _changeDAO;

    private final SubFolderDAO _subFolderDAO;

    private final DocumentSupportDAO _documentSupportDAO;

    private final DocumentVersionDAO _documentVersionDAO;

    @Autowired
    public ChangeServiceImpl(final ChangeDAO changeDAO,
            final SubFolderDAO subFolderDAO,
            final DocumentVersionDAO documentVersionDAO,
            final DocumentSupportDAO documentSupportDAO) {
        _changeDAO = changeDAO;
        _subFolderDAO = subFolderDAO;
        _documentVersionDAO = documentVersionDAO;
        _documentSupportDAO = documentSupportDAO;
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(
            final Set<? extends ItemId> items) {
        return _changeDAO.getNewestChangePerItem(items);
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(
            final Set<DocumentVersionId> ids) {
        return _changeDAO.getChangesByIds(ids);
    }

    /**
     * Lazy: only the change list is read here; document data is queried chunk by chunk as the
     * returned iterator advances.
     */
    private Iterator<ChangeWithDocuments> getAllChangesWithDocuments(
            final ItemId itemId) {
        return convertChangesToChangeWithDocuments(
                _changeDAO.getAllChangesForItem(itemId));
    }

    /**
     * An empty list gives no chunks and therefore an empty iterator, without any document queries.
     */
    private Iterator<ChangeWithDocuments> convertChangesToChangeWithDocuments(
            final List<ChangeBO> changes) {
        // limit retrieval for a single query
        final List<List<ChangeBO>> changeChunks = Lists.partition(changes,
                CHANGES_PARTITION_SIZE);
        // Iterators.transform is lazy, so a chunk's queries run only when concat first reaches
        // that chunk, and chunks are visited in list order.
        return Iterators
                .concat(Iterators.transform(changeChunks.iterator(),
                        new NullPermeableFunction<List<ChangeBO>, Iterator<ChangeWithDocuments>>() {

                            @Override
                            protected Iterator<ChangeWithDocuments> applySafe(
                                    final List<ChangeBO> changeChunk) {
                                return changeWithDocumentsIterator(changeChunk);
                            }

                        }));
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<ChangeWithTree> getAllChangesWithDocumentTree(
            final ItemId itemId) {
        // Trees depend on the previous change's tree, so the result is only meaningful when
        // consumed sequentially from the first change.
        return new AllChangesWithTreeIterator(getAllChangesWithDocuments(itemId));
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableList<ChangeWithTree> getAllChangesWithDocumentTree(
            final List<ChangeBO> changes) {
        // Unlike the item-based overload, copyOf drains the iterator at once, so every chunk is
        // queried during this call.
        final Iterator<ChangeWithDocuments> concat = convertChangesToChangeWithDocuments(
                changes);
        return ImmutableList.copyOf(new AllChangesWithTreeIterator(concat));
    }

    /**
     * Maps each change to the tree rooted at its own id. Nodes already built for the previous
     * change are shared rather than rebuilt, and this carries across chunk boundaries because the
     * source iterator spans all chunks.
     */
    private static final class AllChangesWithTreeIterator
            extends
                AbstractIterator<ChangeWithTree> {

        private final Iterator<ChangeWithDocuments> _changesWithDocs;

        /**
         * Starts empty, so the first change builds its whole tree from the loaded documents.
         */
        private ImmutableMap<DocumentVersionId, DocumentVersionTree> _lastTreeNodes = ImmutableMap
                .of();

        private AllChangesWithTreeIterator(
                final Iterator<ChangeWithDocuments> changesWithDocs) {
            _changesWithDocs = changesWithDocs;
        }

        @Override
        protected @Nullable ChangeWithTree computeNext() {
            if (!_changesWithDocs.hasNext()) {
                endOfData();
                return null;
            }
            final ChangeWithDocuments change = _changesWithDocs.next();
            // The change id doubles as the root document version id; the result is checked
            // non-null before use.
            final DocumentVersionTree tree = ObjectUtil.checkNotNull(createTreeFunction(
                    _lastTreeNodes, change._documentsById, change._childrenById)
                    .apply(change._change.getId()));
            // Only the latest tree's nodes are kept for reuse, not those of older trees;
            // uniqueIndex throws if two nodes share an id.
            _lastTreeNodes = Maps.uniqueIndex(tree.getAllNodes(),
                    DocumentVersionTree::getId);
            return new ChangeWithTree(change._change, tree);
        }
    }

    /**
     * Runs the three queries for one chunk: new documents of the chunk's changes, the sub-folders
     * of those documents, and the version data of both sets together.
     */
    private Iterator<ChangeWithDocuments> changeWithDocumentsIterator(
            final List<ChangeBO> changeChunk) {
        final ImmutableSet<DocumentVersionId> changeIds = FluentIterable
                .from(changeChunk).transform(ChangeBO::getId).toSet();

        // get all new document ids for the changes
        final ImmutableSet<DocumentVersionId> newDocumentIds = ImmutableSet
                .copyOf(_documentVersionDAO
                        .getNewDocumentsForChange(changeIds).values());

        // get children for all these documents
        final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> childrenById = _subFolderDAO
                .getSubFoldersByIds(newDocumentIds);

        // collect all documents, children and new ones
        final ImmutableSet<DocumentVersionId> allDocuments = ImmutableSet
                .<DocumentVersionId>builder().addAll(childrenById.values())
                .addAll(newDocumentIds).build();
        // Children are loaded together with the new documents, so a child that is not itself new
        // still has its version data in the map.
        final ImmutableMap<DocumentVersionId, DocumentVersionBO> documentsById = _documentSupportDAO
                .getDocumentVersionsByIds(allDocuments);
        // Every change in the chunk gets the same two maps, not a per-change subset.
        return Iterators.transform(changeChunk.iterator(),
                ChangeWithDocuments.createFunction(childrenById, documentsById));
    }

    /**
     * Builds a tree recursively by passing itself to transform for the child ids, and stops at any
     * id already present in oldTrees.
     */
    private static Function<DocumentVersionId, DocumentVersionTree> createTreeFunction(
            final Map<DocumentVersionId, DocumentVersionTree> oldTrees,
            final Map<DocumentVersionId, DocumentVersionBO> documentsById,
            final SetMultimap<DocumentVersionId, DocumentVersionId> childrenById) {
        return new NullPermeableFunction<DocumentVersionId, DocumentVersionTree>() {

            @Override
            protected DocumentVersionTree applySafe(final DocumentVersionId id) {
                // A hit returns the whole previously built subtree, including all of its
                // descendants.
                final DocumentVersionTree oldTree = oldTrees.get(id);
                if (oldTree != null) {
                    // reuse the already built subtree
                    return oldTree;
                } else {
                    // A child that is neither reused nor one of the chunk's new documents has no
                    // key in childrenById, gets an empty child set and becomes a leaf.
                    return new DocumentVersionTree(documentsById.get(id),
                            FluentIterable.from(childrenById.get(id))
                                    .transform(this).toSet());
                }
            }
        };
    }

    /**
     * Deletions are compared by document id and additions by version id. Example: old holds A v1
     * and B v2, new holds A v3 and C v4; the result is Delete B, New A v3 and New C v4. A file
     * that only got a new version therefore yields a new-file trigger but no delete.
     */
    @VisibleForTesting
    static ImmutableSet<ChangeTrigger> getChangesBetweenTrees(
            final @Nullable DocumentVersionTree oldTree,
            final DocumentVersionTree newTree) {
        // A null old tree means every file of the new tree counts as added and none as deleted.
        final FluentIterable<FileVersionBO> oldFiles = oldTree == null
                ? FluentIterable.of()
                : oldTree.getAllFiles();
        final ImmutableListMultimap<DocumentId, FileVersionBO> oldFilesByDocumentId = oldFiles
                .index(DocumentVersionBO.GET_DOCUMENT_ID);
        // uniqueIndex throws if the same version id occurs twice among the files.
        final ImmutableMap<DocumentVersionId, FileVersionBO> oldFilesByVersionId = oldFiles
                .uniqueIndex(DocumentVersionBO::getId);
        final ImmutableMap<DocumentVersionId, FileVersionBO> newFilesByVersionId = newTree
                .getAllFiles().uniqueIndex(DocumentVersionBO::getId);
        final ImmutableListMultimap<DocumentId, FileVersionBO> newFilesByDocumentId = newTree
                .getAllFiles().index(DocumentVersionBO.GET_DOCUMENT_ID);

        // Being a set builder, equal triggers are kept once.
        final ImmutableSet.Builder<ChangeTrigger> result = ImmutableSet
                .builder();

        // find deleted files
        for (final DocumentId deleted : Sets
                .difference(oldFilesByDocumentId.keySet(),
                        newFilesByDocumentId.keySet())) {
            // One trigger per document, however many versions of it the old tree held.
            result.add(new DeleteFileTrigger(deleted));
        }

        // find added files
        for (final DocumentVersionId added : Sets
                .difference(newFilesByVersionId.keySet(),
                        oldFilesByVersionId.keySet())) {
            // note: look in newFilesByVersionId here!
            final FileVersionBO newFileVersion = newFilesByVersionId.get(added);
            if (newFileVersion != null) {
                result.add(new NewFileTrigger(newFileVersion));
            }
        }
        // Delete triggers are added before new-file triggers.
        return result.build();
    }

    /** {@inheritDoc} */
    @Override
    public Iterator<ChangeWithTriggers> getAllChangesWithTriggers(
            final ItemId itemId) {
        // Each call starts from a null previous tree, so the item's first change reports all its
        // files as new.
        return new AllChangesWithTriggersIterator(
                getAllChangesWithDocumentTree(itemId));
    }

    /** {@inheritDoc} */
    @Override
    public Iterable<Supplier<Iterator<ChangeWithTriggers>>> getAllChangesWithTriggers() {
        // Only item ids are loaded here; the change history of an item is read when its supplier
        // is called.
        final ImmutableSet<ItemId> allItemIds = _changeDAO.getAllItemIds();
        // Each get() on a supplier creates a new, independent iterator, so one item can be walked
        // more than once.
        return allItemIds.stream()
                .map(itemId -> (Supplier<Iterator<ChangeWithTriggers>>) () -> getAllChangesWithTriggers(
                        itemId))
                .collect(ImmutableList.toImmutableList());
    }

    /** {@inheritDoc} */
    @Override
    public ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(
            final Set<ItemId> itemIds) {
        return _changeDAO.loadAuthorOfFirstChange(itemIds);
    }

    /**
     * Pairs each tree with the triggers found by comparing it with the previous change's tree.
     */
    private static final class AllChangesWithTriggersIterator
            extends
                AbstractIterator<ChangeWithTriggers> {

        private final Iterator<ChangeWithTree> _changesWithTree;

        /**
         * Null until the first element is produced.
         */
        private @Nullable DocumentVersionTree _oldTree = null;

        AllChangesWithTriggersIterator(
                final Iterator<ChangeWithTree> changesWithTree) {
            _changesWithTree = changesWithTree;
        }

        @Override
        protected @Nullable ChangeWithTriggers computeNext() {
            if (!_changesWithTree.hasNext()) {
                endOfData();
                return null;
            }
            final ChangeWithTree change = _changesWithTree.next();
            // Triggers are computed before _oldTree is replaced, so each change is compared with
            // its predecessor.
            final ImmutableSet<ChangeTrigger> triggers = ChangeServiceImpl
                    .getChangesBetweenTrees(_oldTree, change.getTree());
            _oldTree = change.getTree();
            final Instant changeDate = change.getTree().getDocumentVersion()
                    .getChangeDate();
            // The change date comes from the root document version of the tree; a missing owner is
            // passed on as null.
            return new ChangeWithTriggers(change.getChange(), triggers, null,
                    change.getTree().getOwner().orElse(null), changeDate);
        }

    }

    /**
     * Holds one change with the document data of its whole chunk, which is enough to build its
     * tree in AllChangesWithTreeIterator.
     */
    private static final class ChangeWithDocuments {

        private final ChangeBO _change;

        private final ImmutableMap<DocumentVersionId, DocumentVersionBO> _documentsById;

        private final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> _childrenById;

        private ChangeWithDocuments(final ChangeBO change,
                final ImmutableMap<DocumentVersionId, DocumentVersionBO> documentsById,
                final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> childrenById) {
            _change = change;
            _documentsById = documentsById;
            _childrenById = childrenById;
        }

        /**
         * The function captures the chunk's maps once and wraps each change of the chunk with
         * them.
         */
        private static Function<ChangeBO, ChangeWithDocuments> createFunction(
                final ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> childrenById,
                final ImmutableMap<DocumentVersionId, DocumentVersionBO> documentsById) {
            return new NullPermeableFunction<ChangeBO, ChangeWithDocuments>() {

                @Override
                protected ChangeWithDocuments applySafe(
                        final ChangeBO change) {
                    return new ChangeWithDocuments(change, documentsById,
                            childrenById);
                }
            };
        }
    }

}
