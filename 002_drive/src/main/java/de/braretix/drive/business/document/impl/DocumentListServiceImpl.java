/*
 * Builds a sorted, paged listing of a folder's current contents, and finds the files just before
 * and after a given file in that same sort order. Both public entry points resolve a document ID
 * to its latest version through FolderService, then load the folder path and contents. Both hand
 * these to one shared ordering, built from the sort field and the sort direction. Owner records
 * come from a person loader fed by PersonService. The sort reaches that loader only through a
 * memoized supplier, so owners of every entry are requested only when sorting by owner.
 */
package de.braretix.drive.business.document.impl;

import static com.google.common.collect.Iterables.filter;
import static com.google.common.collect.Iterables.get;
import static com.google.common.collect.Iterables.indexOf;
import static com.google.common.collect.Iterables.size;
import static com.google.common.collect.Iterables.skip;
import static com.google.common.collect.Iterables.transform;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableList.Builder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.change.ChangeService;
import de.braretix.drive.business.common.CachingMapLoader;
import de.braretix.drive.business.document.DocumentListService;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.common.document.model.AdjacentDocuments;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO.Visitor;
import de.braretix.drive.common.document.model.DocumentSortParams;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;

import java.text.Collator;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DocumentListServiceImpl implements DocumentListService {
  /**
   * Type key used for folders; the TYPE ordering maps it to the empty string, so folders sort
   * ahead of every MIME type.
   */
  private static final String FOLDER_TYPE = "FOLDER";

  /**
   * Guava's Optional.of throws on null, so every entry that reaches the OWNER ordering needs an
   * owner.
   */
  private static final Visitor<Optional<PersonId>> GET_OWNER_ID = new Visitor<>() {
    @Override
    public Optional<PersonId> visit(final FileVersionBO file) {
      return Optional.of(file.getOwner());
    }

    @Override
    public Optional<PersonId> visit(final FolderVersionBO folder) {
      return Optional.of(folder.getOwner());
    }
  };

  /**
   * Change date of either entry kind, used only by the LAST_MODIFIED ordering after being
   * unwrapped with orNull.
   */
  private static final Visitor<Optional<Instant>> GET_CHANGE_DATE = new Visitor<>() {
    @Override
    public Optional<Instant> visit(final FileVersionBO file) {
      return Optional.of(file.getChangeDate());
    }

    @Override
    public Optional<Instant> visit(final FolderVersionBO folder) {
      return Optional.of(folder.getChangeDate());
    }
  };

  /**
   * Name of either entry kind; the collator-based name ordering uses it as the main key for NAME
   * and as the tiebreak for every other field.
   */
  private static final Visitor<String> GET_NAME = new Visitor<>() {
    @Override
    public String visit(final FileVersionBO file) {
      return file.getName();
    }

    @Override
    public String visit(final FolderVersionBO folder) {
      return folder.getName();
    }
  };

  /**
   * Folders report Long.MIN_VALUE, below any file size, so ascending SIZE order lists all folders
   * first and DESC lists them last, with folders among themselves ordered by name.
   */
  private static final Visitor<Long> GET_SIZE = new Visitor<>() {
    @Override
    public Long visit(final FileVersionBO file) {
      return file.getFileSize();
    }

    @Override
    public Long visit(final FolderVersionBO folder) {
      return Long.MIN_VALUE;
    }
  };

  /**
   * Files yield their MIME type and folders the FOLDER_TYPE marker, which the TYPE ordering
   * rewrites before comparing.
   */
  private static final Visitor<String> GET_TYPE = new Visitor<>() {
    @Override
    public String visit(final FileVersionBO file) {
      return file.getMimeType();
    }

    @Override
    public String visit(final FolderVersionBO folder) {
      return FOLDER_TYPE;
    }
  };

  final FolderService _folderService;

  final PersonService _personService;

  final ChangeModificationService _changeModificationService;

  final ChangeService _changeService;

  @Autowired
  public DocumentListServiceImpl(
      final FolderService folderService,
      final PersonService personService,
      final ChangeModificationService changeModificationService,
      final ChangeService changeService) {
    _folderService = folderService;
    _personService = personService;
    _changeModificationService = changeModificationService;
    _changeService = changeService;
  }

  /**
   * Resolves the folder's latest version first, so the listing always shows the current contents.
   */
  @Override
  public DocumentListBO getCurrentDocumentList(final DocumentId folderId, final DocumentSortParams sortParams) {
    final var latestVersionId = getLatestVersionOfDocument(folderId);
    return getDocumentList(latestVersionId, sortParams);
  }

  /**
   * Looks up the latest version of the document itself; the containing folder is later derived
   * from that version's path.
   */
  @Override
  public AdjacentDocuments getPreviousAndNextDocuments(final DocumentId documentId, final DocumentSortParams sortParams) {
    final var latestVersionId = getLatestVersionOfDocument(documentId);
    return getAdjacentDocuments(documentId, latestVersionId, sortParams);
  }

  /**
   * Throws UnknownResourceBusinessException instead of passing null on, so callers never receive a
   * null version ID.
   */
  private DocumentVersionId getLatestVersionOfDocument(final DocumentId folderId) {
    final var latestVersion = _folderService.getLastVersionOfDocument(folderId);
    if (latestVersion == null) {
      throw new UnknownResourceBusinessException("Could not load document list for folder id " + folderId);
    }
    return latestVersion;
  }

  /**
   * Loads and checks the folder path, loads the contents, then sorts and pages them. It returns
   * the page together with the total count and every person owning a path folder or a returned
   * entry.
   */
  @VisibleForTesting
  DocumentListBO getDocumentList(
      final DocumentVersionId folderVersionId,
      final DocumentSortParams sortParams) {
    final ImmutableList<DocumentVersionId> pathIds = _folderService.getPath(folderVersionId);
    final var pathIdSet = ImmutableSet.copyOf(pathIds);

    // An empty path means the version is unknown.
    if (pathIdSet.isEmpty()) {
      throw new UnknownResourceBusinessException("No path found for folder version " + folderVersionId);
    }

    final ImmutableMap<DocumentVersionId, FolderVersionBO> folderVersionById = _folderService.getFolderVersionsByIds(pathIdSet);
    // Every path ID must come back as a folder version. A missing key means the ID belongs to a
    // file version or the path has gaps, and the Functions.forMap lookup below would otherwise
    // throw on it.
    if (!pathIdSet.equals(folderVersionById.keySet())) {
      throw new UnknownResourceBusinessException("Not a folder version or path contains gaps " + folderVersionId);
    }
    final Function<DocumentVersionId, FolderVersionBO> byId = Functions.forMap(folderVersionById);
    final ImmutableList<FolderVersionBO> path = FluentIterable.from(pathIds).transform(byId).toList();

    final Builder<DocumentListEntryBO> folderContentsBuilder = ImmutableList.builder();
    folderContentsBuilder.addAll(_folderService.getFolderContents(folderVersionId));

    final ImmutableList<DocumentListEntryBO> folderContents = folderContentsBuilder.build();

    final CachingMapLoader<PersonId, PersonBO> personCache;
    // Person records are requested from PersonService in ID batches as owner IDs are added.
    personCache = new CachingMapLoader<>(_personService::getPersonsByIds);

    // Path owners are always part of the result, so they are added before sorting.
    final ImmutableSet<PersonId> pathOwners = FluentIterable.from(path).transform(DocumentVersionBO.GET_OWNER).toSet();
    personCache.addMissing(pathOwners);

    // The memoized supplier adds the owners of all contents only on the first get(), and only the
    // OWNER ordering calls get(). Other sort fields never trigger that batch.
    final ImmutableList<DocumentListEntryBO> orderDocuments =
        orderDocuments(
            folderContents,
            sortParams,
            Suppliers.memoize(() -> {
              personCache.addMissing(FluentIterable.from(folderContents)
                  .filter(DocumentVersionBO.class)
                  .transform(DocumentVersionBO.GET_OWNER));
              return personCache;
            }));

    // Owners of just the returned page; for sorts other than OWNER, these are the only content
    // owners the loader sees.
    final ImmutableSet<PersonId> contentOwners =
        FluentIterable.from(orderDocuments)
            .filter(DocumentVersionBO.class)
            .transform(DocumentVersionBO.GET_OWNER)
            .toSet();
    personCache.addMissing(contentOwners);

    // The count passed is folderContents.size(), the total before paging. The person map covers
    // the owners of the path and of the page.
    return new DocumentListBO(path, folderContents.size(), orderDocuments,
        ImmutableMap.copyOf(personCache.get(Sets.union(pathOwners, contentOwners))));
  }

  /**
   * Returns the neighbours of a file within its parent folder under the requested sort.
   */
  @VisibleForTesting
  private AdjacentDocuments getAdjacentDocuments(final DocumentId documentId, final DocumentVersionId documentVersionId, final DocumentSortParams sortParams) {
    final ImmutableList<DocumentVersionId> documentPathIds = _folderService.getPath(documentVersionId);
    // A single-element path has no parent folder, so the request fails with
    // UnknownResourceBusinessException.
    if (documentPathIds.size() > 1) {
      // The element before the last is taken as the parent folder, since the last one is the
      // document's own version.
      final var folderVersionId = documentPathIds.get(documentPathIds.size() - 2);

      final ImmutableList<DocumentVersionId> pathIds = _folderService.getPath(folderVersionId);
      final var pathIdSet = ImmutableSet.copyOf(pathIds);
      final ImmutableMap<DocumentVersionId, FolderVersionBO> folderVersionById = _folderService.getFolderVersionsByIds(pathIdSet);
      final Function<DocumentVersionId, FolderVersionBO> byId = Functions.forMap(folderVersionById);
      final ImmutableList<FolderVersionBO> path = FluentIterable.from(pathIds).transform(byId).toList();

      final Builder<DocumentListEntryBO> folderContentsBuilder = ImmutableList.builder();
      folderContentsBuilder.addAll(_folderService.getFolderContents(folderVersionId));

      final ImmutableList<DocumentListEntryBO> folderContents = folderContentsBuilder.build();

      final CachingMapLoader<PersonId, PersonBO> personCache;
      personCache = new CachingMapLoader<>(_personService::getPersonsByIds);

      // Same loader setup as in getDocumentList, but only the OWNER ordering later reads the
      // loader here.
      final ImmutableSet<PersonId> pathOwners = FluentIterable.from(path).transform(DocumentVersionBO.GET_OWNER).toSet();
      personCache.addMissing(pathOwners);

      return findAdjacentIds(
          documentId,
          folderContents,
          sortParams,
          Suppliers.memoize(() -> {
            personCache.addMissing(FluentIterable.from(folderContents)
                .filter(DocumentVersionBO.class)
                .transform(DocumentVersionBO.GET_OWNER));
            return personCache;
          }));
    } else {
      throw new UnknownResourceBusinessException("No path found for document version" + documentVersionId);
    }
  }

  /**
   * Ordering.leastOf picks the limit+offset smallest entries in order without fully sorting, then
   * skip drops the first offset. Example: with 25 entries, offset 20 and limit 10, leastOf(30)
   * returns all 25 and skip(20) leaves 5.
   */
  @VisibleForTesting
  ImmutableList<DocumentListEntryBO> orderDocuments(final Collection<? extends DocumentListEntryBO> folderContents,
                                                    final DocumentSortParams sortParams,
                                                    final Supplier<? extends Function<PersonId, PersonBO>> personCache) {
    // An offset beyond the collection size, e.g. 15 entries with offset 20, returns an empty page
    // before any ordering is built, so the owner supplier is never called.
    if (folderContents.size() < sortParams.getOffset()) {
      return ImmutableList.of();
    }

    final Ordering<DocumentListEntryBO> order = ordering(sortParams, personCache);

    return ImmutableList.copyOf(skip(
        order.leastOf(folderContents, sortParams.getLimit() + sortParams.getOffset()),
        sortParams.getOffset()));
  }

  /**
   * Sorts all entries, keeps only the files and locates the requested document among them.
   * Example: if the files sort as A, B, C, document B gives (A, B, C) and document A gives (null,
   * A, B). Folders between the files are ignored.
   */
  @VisibleForTesting
  private AdjacentDocuments findAdjacentIds(
      final DocumentId documentId,
      final Collection<? extends DocumentListEntryBO> folderContents,
      final DocumentSortParams sortParams,
      final Supplier<? extends Function<PersonId, PersonBO>> personCache) {

    final Ordering<DocumentListEntryBO> order = ordering(sortParams, personCache);

    final ArrayList<DocumentListEntryBO> sorted = new ArrayList<>(order.sortedCopy(folderContents));

    // A lazy view: indexOf, get and size each walk the sorted list again.
    final Iterable<FileVersionBO> filesOnly =
        transform(
            filter(sorted, entry -> entry instanceof FileVersionBO),
            entry -> (FileVersionBO) entry);

    final int index = indexOf(filesOnly, entry -> entry.getDocumentId().equals(documentId));
    // Fails when the document is not a file of that folder, which includes the case where it is a
    // folder.
    if (index < 0) {
      throw new UnknownResourceBusinessException("No corresponding file found for documentId: " + documentId);
    }

    DocumentId prev = null;
    if (index > 0) {
      prev = get(filesOnly, index - 1).getDocumentId();
    }
    final var curr = get(filesOnly, index).getDocumentId();
    DocumentId next = null;
    if (index < size(filesOnly) - 1) {
      next = get(filesOnly, index + 1).getDocumentId();
    }

    return new AdjacentDocuments(prev, curr, next);
  }

  /**
   * DESC reverses the whole compound ordering, so the name tiebreak runs backwards too.
   */
  private Ordering<DocumentListEntryBO> ordering(final DocumentSortParams sortParams,
                                                 final Supplier<? extends Function<PersonId, PersonBO>> personCache) {
    final Ordering<DocumentListEntryBO> fieldOrdering = fieldOrdering(sortParams, personCache);

    // TODO brauchen wir Sonderfälle NullsLast etc.?
    return switch (sortParams.getSortDirection()) {
      case ASC -> fieldOrdering;
      case DESC -> fieldOrdering.reverse();
    };
  }

  /**
   * Builds the comparator for the sort field; every field except NAME falls back to name order on
   * ties.
   */
  private Ordering<DocumentListEntryBO> fieldOrdering(final DocumentSortParams sortParams,
                                                      final Supplier<? extends Function<PersonId, PersonBO>> personCache) {
    // A fresh collator for the request's locale. PRIMARY strength compares base letters only, so
    // differences of case and accent are ignored: "report" and "Report" compare equal.
    final Collator collator = Collator.getInstance(sortParams.getLocale());
    collator.setStrength(Collator.PRIMARY);

    final Ordering<DocumentListEntryBO> nameOrdering = Ordering.from(collator).onResultOf(GET_NAME);

    return switch (sortParams.getSortField()) {
      case NAME -> nameOrdering;
      case TYPE -> Ordering
          .natural()
          .onResultOf((DocumentListEntryBO entry) -> {
            String type = entry.accept(GET_TYPE);
            // Folders get the lowest possible sort key (the empty string)
            return type.equals(FOLDER_TYPE) ? "" : type;
          })
          .compound(nameOrdering);
      case SIZE -> Ordering.natural()
          .onResultOf(GET_SIZE)
          .compound(nameOrdering);
      // Change dates compare chronologically, with nulls placed first and the name used to break
      // ties.
      case LAST_MODIFIED -> Ordering
          .natural()
          .nullsFirst()
          .onResultOf(Functions.compose(Optional::orNull, GET_CHANGE_DATE))
          .compound(nameOrdering);
      // Calling personCache.get() here triggers the memoized batch load of all content owners.
      // Each owner ID is then mapped through the loader to its sort name, which is compared with
      // the locale collator.
      case OWNER -> {
        final Function<PersonId, String> f = Functions.compose(PersonBO.SORT_NAME, personCache.get());
        yield Ordering.from(collator)
            .onResultOf(Functions.compose(f, Functions.compose(Optional::orNull, GET_OWNER_ID)))
            .nullsFirst()
            .compound(nameOrdering);
      }
    };
  }
}
