/*
 * Resolves a mixed set of document, document version and item ids into authorization paths. Each
 * requested id maps to a list whose first entry is the item for that id, followed by the item that
 * owns it when there is one. PathBuilder's constructor loads current versions, version objects,
 * changes and items in bulk, then builds every path from those maps. A new PathBuilder is made for
 * each call, so no state carries over between calls.
 */
package de.braretix.drive.business.authorization.item;

import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.business.authorization.ItemService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;

import java.util.HashMap;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ItemServiceImpl implements ItemService {

    private final FolderService _folderService;
    private final FileService _fileService;
    private final ChangeService _changeService;
    private final ItemReadService _itemReadService;

    @Autowired
    public ItemServiceImpl(final FolderService folderService, final FileService fileService,
            final ChangeService changeService, final ItemReadService itemReadService) {
        _folderService = folderService;
        _fileService = fileService;
        _changeService = changeService;
        _itemReadService = itemReadService;
    }

    @Override
    public ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> loadItems(final Set<? extends AbstractId<?>> ids) {
        return new PathBuilder(ids).build();
    }

    private class PathBuilder {

        /**
         * The multimap keeps keys in insertion order, so results list versions first, then
         * documents, then directly requested items.
         */
        final ImmutableListMultimap.Builder<AbstractId<?>, AuthorizationItem<?>> _result = ImmutableListMultimap
                .builder();

        private final ImmutableMap<DocumentVersionId, DocumentVersionBO> _documentVersions;

        /**
         * Keyed by the id each version's getChangeId returns; a change's item id names the owner
         * that ends the version's or document's path.
         */
        private final ImmutableMap<DocumentVersionId, ChangeBO> _changes;

        private final ImmutableMap<DocumentId, DocumentVersionId> _currentVersions;

        private final ImmutableSet<DocumentVersionId> _documentVersionIds;

        private final ImmutableMap<ItemId, ItemBO> _items;

        /**
         * Holds one Item per item id for this call, so a version and a document owned by the same
         * item share the same instance.
         */
        private final HashMap<ItemId, AuthorizationItem<ItemId>> _rootItemsCache = new HashMap<>();

        public PathBuilder(final Set<? extends AbstractId<?>> ids) {
            final FluentIterable<? extends AbstractId<?>> idsIterable = FluentIterable.from(ids);

            // Alle Document Version IDs berechnen
            final ImmutableSet<DocumentId> documentIds = idsIterable.filter(DocumentId.class).toSet();
            _currentVersions = _folderService.getCurrentVersionsOfDocuments(documentIds);

            _documentVersionIds = idsIterable.filter(DocumentVersionId.class).toSet();

            // Merges explicitly requested versions with the current versions of requested
            // documents, so that the folder and file services are each queried only once.
            final ImmutableSet<DocumentVersionId> allDocumentVersionIds = FluentIterable //
                    .from(_documentVersionIds) //
                    .append(_currentVersions.values()) //
                    .toSet();

            // Alle Dokument-Versionen in einem Lauf lesen
            _documentVersions = ImmutableMap.<DocumentVersionId, DocumentVersionBO>builder() //
                    .putAll(_folderService.getFolderVersionsByIds(allDocumentVersionIds)) //
                    .putAll(_fileService.getVersionsByIds(allDocumentVersionIds)) //
                    .build();

            // Alle Änderungen bekommen
            final ImmutableSet<DocumentVersionId> changeIds = _documentVersions.values().stream()
                    .map(DocumentVersionBO::getChangeId) //
                    .collect(ImmutableSet.toImmutableSet());
            _changes = _changeService.getChangesByIds(changeIds);

            final ImmutableSet<ItemId> itemIdsToAdd = idsIterable.filter(ItemId.class).toSet();
            // Loads the owners of all fetched changes together with the directly requested items,
            // so the deleted flag is known for both.
            final ImmutableSet<ItemId> itemIdsToLoad = FluentIterable //
                    .from(_changes.values()) //
                    .transform(ChangeBO::getItemId) //
                    .append(itemIdsToAdd) //
                    .toSet();
            _items = _itemReadService.getItems(itemIdsToLoad);

            // Pfade generieren
            addDocumentVersionItems();
            addDocumentItems();
            addItems(itemIdsToAdd);
        }

        private void addItems(final ImmutableSet<ItemId> allItemIds) {
            for (final ItemId itemId : allItemIds) {
                add(getOrCreateItem(itemId));
            }
        }

        private AuthorizationItem<ItemId> getOrCreateItem(final ItemId itemId) {
            return _rootItemsCache.computeIfAbsent(itemId, this::createItem);
        }

        private AuthorizationItem<ItemId> createItem(final ItemId i) {
            final ItemBO itemBO = _items.get(i);
            // An id missing from the loaded items yields a non-deleted Item instead of failing.
            return new Item(i, itemBO != null && itemBO.isDeleted());
        }

        void add(final AuthorizationItem<?> element, final AuthorizationItem<?>... path) {
            _result.putAll(element.getId(), FluentIterable.of(element, path));
        }

        ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> build() {
            return _result.build();
        }

        private void addDocumentVersionItems() {
            _documentVersionIds.forEach(this::addDocumentVersionItem);
        }

        private void addDocumentVersionItem(final DocumentVersionId documentVersionId) {
            final DocumentVersionBO documentVersion = _documentVersions.get(documentVersionId);
            // Versions that neither service returned are skipped, so their id gets no entry in the
            // result.
            if (documentVersion != null) {
                // A loaded version whose change is missing throws NullPointerException, because
                // the change is needed to find the owning item.
                final ChangeBO change = Preconditions.checkNotNull(_changes.get(documentVersion.getChangeId()));
                final AuthorizationItem<DocumentVersionId> item = documentVersion
                        .<AuthorizationItem<DocumentVersionId>>accept(FileVersionItem::new, FolderVersionItem::new);
                add(item, getOrCreateItem(change.getItemId()));
            }
        }

        private void addDocumentItems() {
            _currentVersions.keySet().forEach(this::addDocumentItem);
        }

        private void addDocumentItem(final DocumentId documentId) {
            // The inner lookup cannot miss, because the key comes from the same map's key set; a
            // current version that was not loaded is skipped.
            final DocumentVersionBO currentVersion = _documentVersions.get(_currentVersions.get(documentId));
            if (currentVersion != null) {
                final ChangeBO change = Preconditions.checkNotNull(_changes.get(currentVersion.getChangeId()));

                // The lambdas ignore their argument and cast the captured version; accept picks
                // which one runs according to the version's kind.
                final DocumentItem<?> documentItem = currentVersion.accept(
                        file -> new FileItem((FileVersionBO) currentVersion),
                        folder -> new FolderItem((FolderVersionBO) currentVersion));
                add(documentItem, getOrCreateItem(change.getItemId()));
            }
        }

    }

}
