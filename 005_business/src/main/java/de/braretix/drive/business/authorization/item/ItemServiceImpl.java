/*
 * Turns a mixed set of document, document version and item ids into authorization items, each
 * followed by the item that owns it, grouped under the requested id. PathBuilder does all of the
 * work in its constructor: it batch-loads current and public versions, then the version data, then
 * the changes behind those versions, then items. Only after that does it build entries, so every
 * later step just looks things up in the loaded maps. Item wrappers are shared through a cache
 * that lasts for one call.
 */
package de.braretix.drive.business.authorization.item;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import de.braretix.drive.business.authorization.AuthorizationItem;
import de.braretix.drive.business.authorization.ItemService;
import de.braretix.drive.business.authorization.impl.ItemTypePredicates;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;

import java.util.HashMap;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ItemServiceImpl implements ItemService {

  private final FolderService _folderService;
  private final FileService _fileService;
  private final ChangeService _changeService;
  private final ItemReadService _itemReadService;

  @Autowired
  public ItemServiceImpl(final FolderService folderService,
      final FileService fileService, final ChangeService changeService,
      final ItemReadService itemReadService) {
    super();
    _folderService = folderService;
    _fileService = fileService;
    _changeService = changeService;
    _itemReadService = itemReadService;
  }

  @Override
  public ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> loadItems(
      final Set<? extends AbstractId<?>> ids) {
    // A fresh PathBuilder per call, so its loaded maps and item cache never outlive one request.
    return new PathBuilder(ids).build();
  }

  @ParametersAreNonnullByDefault
  private class PathBuilder {

    /**
     * Each key lists the element first and then its owning item; document and version ids get two
     * entries, plain item ids get one.
     */
    final ImmutableListMultimap.Builder<AbstractId<?>, AuthorizationItem<?>> _result = ImmutableListMultimap
        .builder();

    private final ImmutableMap<DocumentVersionId, DocumentVersionBO> _documentVersions;
    private final ImmutableMap<DocumentVersionId, ChangeBO> _changes;
    private final ImmutableMap<DocumentId, DocumentVersionId> _currentVersions;
    private final ImmutableMap<DocumentId, DocumentVersionId> _currentPublicVersions;
    private final ImmutableSet<DocumentVersionId> _documentVersionIds;
    private final ImmutableMap<ItemId, ItemBO> _items;

    /**
     * Makes an item reached from several documents, or also requested directly, appear as one
     * shared wrapper object.
     */
    private final HashMap<ItemId, AuthorizationItem<ItemId>> _rootItemsCache = new HashMap<>();

    public PathBuilder(final Set<? extends AbstractId<?>> ids) {
      final FluentIterable<? extends AbstractId<?>> idsIterable = FluentIterable
          .from(ids);
      final ImmutableSet<DocumentId> documentIds = idsIterable
          .filter(DocumentId.class).toSet();
      // Both maps go from document id to version id; lookups further down tolerate a document that
      // is missing from either map.
      _currentVersions = _folderService.getCurrentVersionsOfDocuments(
          documentIds, PublishedFilter.PUBLISHED_OR_PRIVATE);
      _currentPublicVersions = _folderService.getCurrentVersionsOfDocuments(
          documentIds, PublishedFilter.ONLY_PUBLISHED);

      // Only the requested version ids get entries of their own; current versions are loaded only
      // to build document items.
      _documentVersionIds = idsIterable.filter(DocumentVersionId.class).toSet();

      // Load all document versions now
      final ImmutableSet<DocumentVersionId> allDocumentVersionIds = FluentIterable
          .from(_documentVersionIds).append(_currentVersions.values())
          .append(_currentPublicVersions.values()).toSet();
      // Every version id is queried against both the folder and the file service;
      // ImmutableMap.Builder throws on a repeated key, so each id must be found by at most one of
      // them.
      _documentVersions = ImmutableMap.<DocumentVersionId, DocumentVersionBO>builder()
          .putAll(_folderService.getFolderVersionsByIds(allDocumentVersionIds))
          .putAll(_fileService.getVersionsByIds(allDocumentVersionIds))
          .build();

      // Load all changes now
      final ImmutableSet<DocumentVersionId> changeIds = FluentIterable
          .from(_documentVersions.values()).transform(DocumentVersionBO::getChangeId)
          .toSet();
      // Each version's change gives the item that owns it, which becomes the second element of
      // that version's or document's entry.
      _changes = _changeService.getChangesByIds(changeIds);

      // Load all items
      final ImmutableSet<ItemId> itemIdsToAdd = idsIterable
          .filter(ItemId.class).toSet();
      // The owners of every loaded change are loaded together with the directly requested items;
      // only the requested ones are added as entries of their own.
      final ImmutableSet<ItemId> itemIdsToLoad = FluentIterable
          .from(_changes.values()).transform(ChangeBO::getItemId)
          .append(itemIdsToAdd).toSet();
      _items = _itemReadService.getItems(itemIdsToLoad);

      // Done. Build result map.
      addDocumentVersionItems();
      // All three steps share the item cache, so whichever step first meets an item creates the
      // wrapper that the others reuse.
      addDocumentItems();
      addItems(itemIdsToAdd);
    }

    private void addItems(final ImmutableSet<ItemId> allItemIds) {
      for (final ItemId itemId : allItemIds) {
        add(getOrCreateItem(itemId));
      }
    }

    @Nonnull
    private AuthorizationItem<ItemId> getOrCreateItem(final ItemId itemId) {
      // HashMap.computeIfAbsent forbids changing the map during the computation, so createItem
      // must never touch the cache itself.
      return _rootItemsCache.computeIfAbsent(itemId, this::createItem);
    }

    @Nonnull
    private AuthorizationItem<ItemId> createItem(final ItemId i) {
      final ItemBO itemBO = _items.get(i);
      // Dependent types take their parent and deleted flag from the ItemBO; other types take only
      // the flag; a missing ItemBO gives deleted false either way.
      if (ItemTypePredicates.DEPENDENT_ITEM.apply(i.getType())) {
        return new DependentItem(i, itemBO);
      } else {
        return new Item(i, (itemBO != null) && itemBO.isDeleted());
      }
    }

    /**
     * Adds the given element followed by its path to the result multi-map,
     * keyed by the element's id.
     */
    void add(final AuthorizationItem<?> element,
        final AuthorizationItem<?>... path) {
      _result.putAll(element.getId(), FluentIterable.of(element, path));
    }

    /**
     * Build the result map.
     */
    @Nonnull
    ImmutableListMultimap<AbstractId<?>, AuthorizationItem<?>> build() {
      return _result.build();
    }

    private void addDocumentVersionItems() {
      _documentVersionIds.forEach(this::addDocumentVersionItem);
    }

    private void addDocumentVersionItem(
        final DocumentVersionId documentVersionId) {
      final DocumentVersionBO documentVersion = _documentVersions
          .get(documentVersionId);
      // A requested version that neither service returned is skipped and gets no entry.
      if (documentVersion != null) {
        // The version's change must have been loaded, because it is dereferenced below without a
        // check.
        final ChangeBO change = _changes.get(documentVersion.getChangeId());
        final AuthorizationItem<DocumentVersionId> item = documentVersion
            .accept(file -> new FileVersionItem(file),
                folder -> new FolderVersionItem(folder));
        add(item, getOrCreateItem(change.getItemId()));
      }
    }

    private void addDocumentItems() {
      // The union lets a document with only a public or only a private current version still get
      // an item, and a document in both maps is handled once.
      Sets.union(_currentVersions.keySet(), _currentPublicVersions.keySet())
          .forEach(this::addDocumentItem);
    }

    private void addDocumentItem(final DocumentId documentId) {
      // ImmutableMap.get returns null for a missing or null key, so a document absent from either
      // map gets a null version here.
      final DocumentVersionBO privateVersion = _documentVersions
          .get(_currentVersions.get(documentId));
      final DocumentVersionBO publicVersion = _documentVersions
          .get(_currentPublicVersions.get(documentId));

      // The private version is preferred for choosing the kind and the owning item; the public one
      // is the fallback.
      final DocumentVersionBO anyVersion = privateVersion != null
          ? privateVersion : publicVersion;

      // If neither version was loaded, the document gets no entry.
      if (anyVersion != null) {
        final ChangeBO change = _changes.get(anyVersion.getChangeId());
        // The casts rely on both versions being the same kind as anyVersion; a null version passes
        // through a cast unchanged.
        final DocumentItem<?> documentItem = anyVersion.accept(
            file -> new FileItem((FileVersionBO) publicVersion,
                (FileVersionBO) privateVersion),
            folder -> new FolderItem((FolderVersionBO) publicVersion,
                (FolderVersionBO) privateVersion));
        // The document is followed by its owning item, which comes from the change of the version
        // chosen above.
        add(documentItem, getOrCreateItem(change.getItemId()));
      }
    }
  }

}
