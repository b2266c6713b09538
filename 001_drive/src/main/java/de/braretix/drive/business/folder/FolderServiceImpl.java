/*
 * Reads folder contents and resolves which version of each document is current, using several DAOs
 * and no mutable state of its own. getCurrentVersionDataOfDocuments does the main work: it takes
 * each document's last version and path, treats the first path element as the change the version
 * belongs to, and keeps the document only when that change is its item's newest change. Documents
 * dropped this way get one retry with freshly read last versions, matched against the same newest
 * changes. getCurrentVersionsOfDocuments reduces that result to version ids, and getPathBOs turns
 * path ids into folder versions.
 */
package de.braretix.drive.business.folder;

import com.google.common.base.Functions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.persistence.change.ChangeDAO;
import de.braretix.drive.persistence.document.DocumentDAO;
import de.braretix.drive.persistence.file.DocumentSupportDAO;
import de.braretix.drive.persistence.file.FileVersionDAO;
import de.braretix.drive.persistence.folder.FolderDAO;
import de.braretix.drive.persistence.folder.FolderVersionDAO;
import de.braretix.drive.persistence.folder.SubFolderDAO;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class FolderServiceImpl implements FolderService
{
  private static final Logger LOG = LoggerFactory.getLogger(FolderServiceImpl.class);

  final FolderDAO _folderDAO;

  final FolderVersionDAO _folderVersionDAO;

  final FileVersionDAO _fileVersionDAO;

  final ChangeDAO _changeDAO;

  final DocumentDAO _documentDAO;

  final SubFolderDAO _subFolderDAO;

  final DocumentSupportDAO _documentSupportDAO;

  @Autowired
  public FolderServiceImpl(DocumentDAO documentDAO, FolderDAO folderDAO,
    SubFolderDAO subFolderDAO, FolderVersionDAO folderVersionDAO,
    FileVersionDAO fileVersionDAO, ChangeDAO changeDAO,
    DocumentSupportDAO documentSupportDAO)
  {
    _documentDAO = documentDAO;
    _folderDAO = folderDAO;
    _subFolderDAO = subFolderDAO;
    _folderVersionDAO = folderVersionDAO;
    _fileVersionDAO = fileVersionDAO;
    _changeDAO = changeDAO;
    _documentSupportDAO = documentSupportDAO;
  }

  /**
   * Loads the child version ids of all given folders, fetches every child version in one call, and
   * groups them back under their parent. Children whose version the DAO does not return are left
   * out.
   */
  @Override
  public ImmutableListMultimap<DocumentVersionId, DocumentVersionBO> getFolderContents(
    Set<DocumentVersionId> folderVersions)
  {
    ImmutableSetMultimap<DocumentVersionId, DocumentVersionId> children =
      _subFolderDAO.getSubFoldersByIds(folderVersions);
    ImmutableSet<DocumentVersionId> childIds =
      ImmutableSet.copyOf(children.values());
    ImmutableMap<DocumentVersionId, DocumentVersionBO> documentVersions =
      _documentSupportDAO.getDocumentVersionsByIds(childIds);
    // Fails at once if the DAO hands back no map, because the lazy view below only reads it later,
    // during the copy.
    Objects.requireNonNull(documentVersions);
    Multimap<DocumentVersionId, DocumentVersionBO> result =
      Multimaps.transformValues(children, childId -> {
        return (DocumentVersionBO) documentVersions.get(childId);
      });

    // transformValues is a lazy view; the copy evaluates it once, after the null filter has
    // removed any children that were not found.
    return ImmutableListMultimap.copyOf(Multimaps.filterValues(result, Objects::nonNull));
  }

  @Override
  public ImmutableMap<DocumentVersionId, FolderVersionBO> getFolderVersionsByIds(
    Set<DocumentVersionId> ids)
  {
    return _folderVersionDAO.getFolderVersionsByIds(ids);
  }

  @Override
  public ImmutableMap<DocumentId, DocumentVersionId> getCurrentVersionsOfDocuments(
    Set<DocumentId> ids, PublishedFilter publishedFilter)
  {
    return ImmutableMap.copyOf(
      Maps.transformValues(
        getCurrentVersionDataOfDocuments(ids, publishedFilter),
        CurrentVersionData::getDocumentVersionId));
  }

  @Override
  public ImmutableMap<DocumentId, CurrentVersionData> getCurrentVersionDataOfDocuments(
    Set<DocumentId> ids, PublishedFilter publishedFilter)
  {
    // An empty id set returns an empty map without querying any DAO.
    if (ids.isEmpty()) {
      return ImmutableMap.of();
    }

    ImmutableMap<DocumentId, DocumentVersionId> lastVersions =
      _documentDAO.getLastVersions(ids, publishedFilter);
    ImmutableListMultimap<DocumentVersionId, DocumentVersionId> paths =
      _documentSupportDAO.getPath(ImmutableSet.copyOf(lastVersions.values()),
        publishedFilter);

    // find the change ids of the changes our current documents belong to
    Set<DocumentVersionId> changeIds =
      FluentIterable.from(paths.asMap().values())
        .transform(documentPath -> documentPath.iterator().next())
        .toSet();
    // The first element of each path is used as a change id. Only versions that have a path show
    // up in asMap, so iterator().next() always has an element.
    ImmutableMap<DocumentVersionId, ChangeBO> changes =
      _changeDAO.getChangesByIds(changeIds);

    // get the newest changes for these items
    ImmutableSet<ItemId> items = FluentIterable.from(changes.values())
      .transform(ChangeBO.GET_ITEM_ID)
      .toSet();
    ImmutableMap<ItemId, ChangeBO> newestChanges =
      _changeDAO.getNewestChangePerItem(items, publishedFilter);
    // The newest changes are re-keyed by change id so the head of a path can be matched directly.
    // uniqueIndex throws if two entries carry the same change id.
    ImmutableMap<DocumentVersionId, ChangeBO> newestChangePerId =
      FluentIterable.from(newestChanges.values())
        .uniqueIndex(ChangeBO::getId);

    // Keeps only documents whose path head is their item's newest change.
    ImmutableMap<DocumentId, CurrentVersionData> result =
      filterCurrentLastVersions(lastVersions, paths, newestChangePerId);

    // if we did not find all the current documents, we check if we find
    // newer versions for the ids that were filtered out
    Set<DocumentId> possiblyDeleted =
      Sets.difference(lastVersions.keySet(), result.keySet());
    if (possiblyDeleted.isEmpty()) {
      return result;
    }

    // Last versions are read again for the dropped documents, and they are matched against the
    // newestChangePerId from the first pass. Example: document D's last version sits under change
    // c1, but D's item's newest change is c2, so D is dropped. If the second read returns a
    // version whose path starts at c2, D is added to the result.
    ImmutableMap<DocumentId, DocumentVersionId> currentLastVersions =
      _documentDAO.getLastVersions(possiblyDeleted, publishedFilter);
    ImmutableListMultimap<DocumentVersionId, DocumentVersionId> currentPaths =
      _documentSupportDAO.getPath(
        ImmutableSet.copyOf(currentLastVersions.values()), publishedFilter);

    ImmutableMap<DocumentId, CurrentVersionData> updated =
      filterCurrentLastVersions(currentLastVersions, currentPaths,
        newestChangePerId);

    if (updated.isEmpty()) {
      return result;
    }

    LOG.info("got updated current versions {}", updated.keySet());
    // The builder cannot hit a duplicate key, because updated only holds keys from
    // possiblyDeleted, which excludes every key in result.
    return ImmutableMap.<DocumentId, CurrentVersionData> builder()
      .putAll(result)
      .putAll(updated)
      .build();
  }

  /**
   * Builds CurrentVersionData for each document whose path is non-empty and whose path head has an
   * entry in newestChangePerId; all other documents are silently omitted.
   */
  @Nonnull
  private static ImmutableMap<DocumentId, CurrentVersionData> filterCurrentLastVersions(
    final Map<DocumentId, DocumentVersionId> lastVersions,
    final ListMultimap<DocumentVersionId, DocumentVersionId> paths,
    final ImmutableMap<DocumentVersionId, ChangeBO> newestChangePerId)
  {
    ImmutableMap.Builder<DocumentId, CurrentVersionData> result =
      ImmutableMap.builder();
    lastVersions.forEach((documentId, documentVersionId) -> {
      List<DocumentVersionId> path = paths.get(documentVersionId);
      if (path.isEmpty()) {
        // ignore deleted documents
        return;
      }

      ChangeBO newestChange = newestChangePerId.get(path.get(0));
      if (newestChange != null) {
        result.put(documentId,
          new CurrentVersionData(documentId, documentVersionId,
            ImmutableSet.copyOf(path), newestChange));
      }
    });
    return result.build();
  }

  /**
   * Resolves each document's last version and loads it as a folder version, re-keyed by document
   * id. Documents whose last version is not returned as a folder version are missing from the
   * result.
   */
  @Override
  public ImmutableMap<DocumentId, FolderVersionBO> getNewestVersionsByIds(
    Set<DocumentId> folderIds, PublishedFilter publishedFilter)
  {
    ImmutableMap<DocumentId, DocumentVersionId> versionMap =
      _documentDAO.getLastVersions(folderIds, publishedFilter);
    ImmutableMap<DocumentVersionId, FolderVersionBO> newestVersions =
      _folderVersionDAO.getFolderVersionsByIds(
        ImmutableSet.copyOf(versionMap.values()));
    return FluentIterable.from(newestVersions.values())
      .uniqueIndex(DocumentVersionBO.GET_DOCUMENT_ID);
  }

  @Override
  public ImmutableMap<DocumentId, DocumentVersionId> getLastVersionsOfDocuments(
    Set<DocumentId> ids, PublishedFilter publishedFilter)
  {
    return _documentDAO.getLastVersions(ids, publishedFilter);
  }

  @Override
  public ImmutableListMultimap<DocumentVersionId, DocumentVersionId> getPath(
    Set<DocumentVersionId> ids, PublishedFilter publishedFilter)
  {
    return _documentSupportDAO.getPath(ids, publishedFilter);
  }

  @Override
  public ImmutableListMultimap<DocumentVersionId, FolderVersionBO> getPathBOs(
    Set<DocumentVersionId> ids, PublishedFilter publishedFilter)
  {
    ImmutableListMultimap<DocumentVersionId, DocumentVersionId> pathIds =
      getPath(ids, publishedFilter);

    // remove self
    Multimap<DocumentVersionId, DocumentVersionId> pathIdsWithoutSelf =
      Multimaps.filterEntries(pathIds, entry ->
      {
        return !entry.getKey().equals(entry.getValue());
      });

    // Folder versions for the remaining path ids are loaded in one call.
    ImmutableMap<DocumentVersionId, FolderVersionBO> folderVersionById =
      getFolderVersionsByIds(
        ImmutableSet.copyOf(pathIdsWithoutSelf.values()));

    // Functions.forMap with a null default maps ids that have no folder version to null, and those
    // entries are then removed while each key keeps its path order. Example: the path [a, b, v] of
    // v becomes [F(a), F(b)] if both are found.
    return ImmutableListMultimap.copyOf(
      Multimaps.filterValues(
        Multimaps.transformValues(
          pathIdsWithoutSelf, Functions.forMap(folderVersionById, null)),
        Predicates.notNull()));
  }
}
