/*
 * Converts business-layer document objects (file and folder versions, microblog entries and whole
 * document lists) into REST model objects, and checks read and write permissions on documents.
 * `convertDocumentList` and both `documentCreator` overloads first gather everything the
 * conversion needs in batch: owners, parent folder ids, locks, public-link flags, preview infos
 * and allowed actions. They hand this to the inner visitor, whose `visit` methods then only look
 * values up while mapping each entry. Download, preview and video URLs are built relative to the
 * current servlet context path. `checkReadWrite` asks the authorization context about all targets
 * and sources in one call, throws for denied write targets, and derives a `PublishedFilter` per
 * source.
 */
package de.braretix.drive.rest.document.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.AuthorizationKey;
import de.braretix.drive.business.authorization.AuthorizationResult;
import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.publiclinks.PublicLinkService;
import de.braretix.drive.business.thumbor.ThumborService;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.MicroblogEntryBO;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FilePreviewInfoBO;
import de.braretix.drive.common.file.model.FilePreviewStatus;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.file.FileLockFrontendService;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentListEntry;
import de.braretix.drive.rest.models.DocumentPath;
import de.braretix.drive.rest.models.File;
import de.braretix.drive.rest.models.FileLock;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.Item;
import de.braretix.drive.rest.models.MicroblogEntry;
import de.braretix.drive.rest.person.PersonFrontendService;
import de.braretix.drive.rest.util.PersonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implementation of the shared frontend interface.
 */
@Service
@ParametersAreNonnullByDefault
public class DocumentFrontendServiceImpl implements DocumentFrontendService {
  /**
   * These are the actions, which will be checked for all documents when creating a CreateDocumentVisitor via
   * {@link #documentCreator(Iterable, AuthorizationContext, PublishedFilter)}.
   */
  private static final ImmutableSet<StaticAction> NEEDED_ACTIONS =
      ImmutableSet.of(StaticAction.DOCUMENT_WRITE);

  private final FilePreviewService _filePreviewService;
  private final PersonFrontendService _personFrontendService;
  private final FolderService _folderService;
  private final ItemReadService _itemReadService;
  private final FileLockFrontendService _fileLockFrontendService;
  private final PublicLinkService _publicLinkService;
  private final FeatureToggleProvider _featureToggleProvider;
  private final DocumentVersionCountService _documentVersionCountService;

  @Autowired
  public DocumentFrontendServiceImpl(FilePreviewService filePreviewService,
      PersonFrontendService personFrontendService,
      FolderService folderService,
      ItemReadService itemReadService,
      FileLockFrontendService fileLockFrontendService,
      PublicLinkService publicLinkService,
      FeatureToggleProvider featureToggleProvider,
      DocumentVersionCountService documentVersionCountService) {
    _filePreviewService = filePreviewService;
    _personFrontendService = personFrontendService;
    _folderService = folderService;
    _itemReadService = itemReadService;
    _fileLockFrontendService = fileLockFrontendService;
    _publicLinkService = publicLinkService;
    _featureToggleProvider = featureToggleProvider;
    _documentVersionCountService = documentVersionCountService;
  }

  @Override
  public DocumentList convertDocumentList(DocumentListBO documentListBO,
      AuthorizationContext authCtx) {
    // Path folders are appended to the document versions so the visitor's batch lookups (actions,
    // owners' data) also cover them; entries that are not `DocumentVersionBO`, such as microblog
    // entries, are dropped here.
    Iterable<DocumentVersionBO> versions = FluentIterable.from(documentListBO.getDocuments()).filter(
        DocumentVersionBO.class).append(documentListBO.getPath());
    // Each path folder's version id is mapped to the document id of the folder before it. For a
    // path [A, B, C] this gives A→null, B→A's document id and C→B's document id.
    Map<DocumentVersionId, DocumentId> map = new HashMap<>();
    DocumentId parent = null;
    for (FolderVersionBO pathElement : documentListBO.getPath()) {
      map.put(pathElement.getId(), parent);
      parent = pathElement.getDocumentId();
    }
    // `containsKey` is used instead of a plain `get` because the first path element maps to null;
    // `get` alone could not tell it apart from listed documents, which fall back to the list
    // parent's document id.
    CreateDocumentVisitorImpl createDocument =
        new CreateDocumentVisitorImpl(documentListBO.getPersons(), versions,
            authCtx, versionId -> map.containsKey(versionId) ? map.get(versionId) : documentListBO.getParent().getDocumentId());
    // May yield an id-only `Item` when the item service does not know the id.
    Item rootItem = getItem(documentListBO.getParent().getItemId(), authCtx);
    // Path folders go through `visit(FolderVersionBO)`, which tolerates the null parent of the
    // first path element, unlike the file visit.
    DocumentPath path = new DocumentPath(
        FluentIterable.from(documentListBO.getPath()).transform(createDocument.toFolder()).toList(), rootItem);
    // The visitor itself is the transform function; each entry's `accept` dispatches to the
    // matching `visit` overload.
    return new DocumentList(path,
        FluentIterable.from(documentListBO.getDocuments()).transform(createDocument).toList(),
        documentListBO.getTotalSize());
  }

  @Override
  public Item getItem(ItemId itemId, AuthorizationContext authCtx) {
    // One-element batch lookup; an unknown id yields no `ItemBO` and so a bare `Item` carrying
    // only the id.
    ItemBO root = _itemReadService.getItems(ImmutableSet.of(itemId)).get(itemId);
    if (root == null) {
      return new Item(itemId);
    }
    // All three actions are asked for in one call, and the entries returned for `itemId` become
    // the item's allowed actions.
    ImmutableSetMultimap<ItemId, StaticAction> allowedActions = authCtx.may(ImmutableSetMultimap
        .of(itemId, StaticAction.SHARE_MANAGE, itemId, StaticAction.DOCUMENT_READ, itemId,
            StaticAction.DOCUMENT_WRITE));

    // The parent is a Guava `Optional`, so an item without a parent gets null here.
    return new Item(root.getId(), root.getParent().orNull(), root.getName(), allowedActions.get(itemId));
  }

  /**
   * Builds a host-relative URL pointing to the given API endpoint below the context path, with the id
   * expanded into the endpoint template. Outside of a request the context path <code>/drive</code> is used.
   *
   * @param id ID to expand into the endpoint template
   * @param apiEndpoint endpoint template below <code>/api</code>
   * @return a URL without scheme, host and port.
   */
  @Nonnull
  private static String createRelativeUrlToApiEndpoint(DocumentVersionId id,
      String apiEndpoint) {
    // `RequestContextHolder` has no attributes outside a request-bound thread, so the servlet
    // context path is not available there.
    UriComponentsBuilder builder
        = RequestContextHolder.getRequestAttributes() != null ?
        ServletUriComponentsBuilder.fromCurrentContextPath() :
        UriComponentsBuilder.fromPath("/drive");
    builder.host(null).port(null).scheme(null);                     // forces builder to be in relative mode
    // For context path `/drive`, endpoint `/documents/fileversion/{fileVersionId}/download` and id
    // 42, this gives `/drive/api/documents/fileversion/42/download` after expansion.
    builder.path("/api" + apiEndpoint);

    // Expansion is positional, so each endpoint template must hold exactly the one variable that
    // receives `id.getId()`.
    return builder.buildAndExpand(id.getId()).toUriString();
  }

  /**
   * Generates the URL of a preview image for a given file version.
   *
   * @param fileVersionBo file version
   * @return the URL for the preview image, or an empty string if the mime type is not supported.
   */
  @Nonnull
  private String createPreviewUrl(final FileVersionBO fileVersionBo) {
    // Only mime types in Thumbor's supported image set get a preview URL; all others get the empty
    // string.
    boolean thumborSupportsFilePreview = ThumborService.SUPPORTED_IMAGE_TYPES.contains(fileVersionBo.getMimeType());

    if (!thumborSupportsFilePreview) return "";

    return createRelativeUrlToApiEndpoint(fileVersionBo.getId(), "/previews/previewImage/{fileVersionId}");
  }

  private boolean isVideoMimeType(String mimeType) {
    // Both video URL builders depend on this, so with the video-conversion toggle off every file
    // gets empty cover and video URLs regardless of its mime type.
    return _featureToggleProvider.isVideoConversionEnabled() && mimeType.startsWith("video/");
  }

  /**
   * Generates the URL of a cover image for a given video file version.
   *
   * @param fileVersionBo file version
   * @return the URL for the cover image, or an empty string in case it is not a video file.
   */
  @Nonnull
  private String createVideoCoverUrl(final FileVersionBO fileVersionBo) {
    if (!isVideoMimeType(fileVersionBo.getMimeType())) return "";
    // Reuses the preview-image endpoint of `createPreviewUrl`, adding fixed size parameters of 450
    // by 450.
    return createRelativeUrlToApiEndpoint(fileVersionBo.getId(),
        "/previews/previewImage/{fileVersionId}?width=450&height=450");
  }
  /**
   * Generates the URL of the preview video file for a given video file version.
   *
   * @param fileVersionBo file version
   * @return the URL for the preview video, or an empty string in case it is not a video file.
   */
  @Nonnull
  private String createVideoFileUrl(final FileVersionBO fileVersionBo) {
    if (!isVideoMimeType(fileVersionBo.getMimeType())) return "";
    return createRelativeUrlToApiEndpoint(fileVersionBo.getId(), "/previews/previewVideoFile/{fileVersionId}");
  }

  /**
   * Generates the URL for the download of a file version.
   *
   * @param fileVersionId ID of the version
   * @return a URL for the download of this file version.
   */
  @Nonnull
  @VisibleForTesting
  public static String createDownloadUrl(DocumentVersionId fileVersionId) {
    // Static and independent of instance state, so tests can call it without the injected
    // services.
    return createRelativeUrlToApiEndpoint(fileVersionId, "/documents/fileversion/{fileVersionId}/download");
  }

  /**
   * Returns a map, which contains for every given document version its parent folder, i.e. the last element
   * of its path.
   *
   * @param nonNullUniqueDocumentVersionIds a set of document version ids
   * @return a map, which contains for every given document version its folder.
   */
  @Nonnull
  private Map<DocumentVersionId, DocumentId> getParentFolderIdsForVersions(
      ImmutableSet<DocumentVersionId> nonNullUniqueDocumentVersionIds,
      PublishedFilter publishedFilter) {
    // An empty input returns at once without calling the folder service.
    if (nonNullUniqueDocumentVersionIds.isEmpty()) return ImmutableMap.of();

    // Each version maps to its path as a list of folder versions, reduced here to document ids.
    // For a path [root, X, Y], the entry holds the document ids of root, X and Y.
    ListMultimap<DocumentVersionId, DocumentId> pathIdMultiMapMap = Multimaps.transformValues(
        _folderService.getPathBOs(nonNullUniqueDocumentVersionIds, publishedFilter), DocumentVersionBO.GET_DOCUMENT_ID);
    // The last path element is the immediate parent folder (Y in the example). `asMap` exposes
    // only keys with values, so `getLast` never sees an empty list, while versions with no path
    // are simply absent and map to null.
    return Maps.transformValues(Multimaps.asMap(pathIdMultiMapMap), Iterables::getLast);
  }

  @Override
  public DocumentFrontendService.CreateDocumentVisitor documentCreator(
      Iterable<? extends DocumentVersionBO> versions,
      AuthorizationContext authCtx, PublishedFilter publishedFilter) {
    // Owners are collected without nulls and resolved in a single call.
    ImmutableMap<PersonId, PersonBO> persons = _personFrontendService.getPersons(
        FluentIterable.from(versions).transform(DocumentVersionBO.GET_OWNER).filter(Predicates.notNull()).toSet());
    ImmutableSet<DocumentVersionId> versionIds = FluentIterable.from(versions).transform(version -> version.getId()).toSet();
    // Versions without a known path map to null. `visit(FileVersionBO)` rejects such a null
    // parent, while the folder visit passes it on.
    Map<DocumentVersionId, DocumentId> parents = getParentFolderIdsForVersions(versionIds, publishedFilter);

    return new CreateDocumentVisitorImpl(persons, versions, authCtx, parents::get);
  }

  @Override
  public DocumentFrontendService.CreateDocumentVisitor documentCreator(
      DocumentVersionBO version,
      AuthorizationContext authCtx,
      DocumentId parent) {
    // All converted objects share the one fixed `parent`, whatever version id they carry.
    // `ImmutableSet.of` does not accept null, so the version needs a non-null owner.
    Iterable<? extends DocumentVersionBO> versions = ImmutableList.of(version);
    ImmutableMap<PersonId, PersonBO> persons = _personFrontendService.getPersons(ImmutableSet.of(version.getOwner()));
    return new CreateDocumentVisitorImpl(persons, versions, authCtx, Functions.constant(parent));
  }

  @Override
  public PublishedFilter checkRead(AuthorizationContext authCtx, AbstractId<?> nullableId) {
    // A null id is rejected through `BadRequestException` before any authorization lookup happens.
    AbstractId<?> id = BadRequestException.checkNotNull(nullableId);
    // No write targets are passed, so only the read check for `id` runs. The map always contains
    // `id` whenever no exception was thrown, which the following null check asserts.
    PublishedFilter result = checkReadWrite(authCtx, ImmutableSet.<AbstractId<?>>of(), ImmutableSet.of(id)).get(id);
    return Preconditions.checkNotNull(result);
  }

  /**
   * Returns the {@link PublishedFilter} for a given item.
   *
   * @see #checkRead(AuthorizationContext, AbstractId)
   */
  @Nonnull
  private static PublishedFilter readAllowed(ImmutableMap<AuthorizationKey<AbstractId<?>>, AuthorizationResult> allowed,
      AuthorizationContext authCtx,
      AbstractId<?> id) {
    // Keys the authorization result does not contain count as `RESOURCE_NOT_FOUND`. Private read
    // is checked first because it grants both published and private documents.
    AuthorizationResult readPrivateAllowed = allowed.getOrDefault(
        authCtx.key(id, StaticAction.DOCUMENT_READ_PRIVATE), AuthorizationResult.RESOURCE_NOT_FOUND);
    if (readPrivateAllowed.isOk()) {
      return PublishedFilter.PUBLISHED_OR_PRIVATE;
    }
    AuthorizationResult readPublicAllowed = allowed.getOrDefault(
        authCtx.key(id, StaticAction.DOCUMENT_READ), AuthorizationResult.RESOURCE_NOT_FOUND);
    // When public read is not granted this is relied on to end the method by throwing; when it
    // returns, the caller is limited to published documents.
    readPublicAllowed.throwExcpetion();
    return PublishedFilter.ONLY_PUBLISHED;
  }

  @Override
  public <T extends AbstractId<?>> ImmutableMap<T, PublishedFilter> checkReadWrite(AuthorizationContext authCtx,
      Set<? extends AbstractId<?>> targets,
      Set<? extends T> srcs) {
    // A set builder, so an id that is both target and source contributes `DOCUMENT_WRITE`,
    // `DOCUMENT_READ` and `DOCUMENT_READ_PRIVATE` once each.
    ImmutableSet.Builder<AuthorizationKey<AbstractId<?>>> authKeys = ImmutableSet.builder();
    for (AbstractId<?> target : targets) {
      authKeys.add(authCtx.key(target, StaticAction.DOCUMENT_WRITE));
    }
    for (T src : srcs) {
      authKeys.add(authCtx.key(src, StaticAction.DOCUMENT_READ));
      authKeys.add(authCtx.key(src, StaticAction.DOCUMENT_READ_PRIVATE));
    }

    // One authorization call answers every write and read question for the whole request.
    ImmutableMap<AuthorizationKey<AbstractId<?>>, AuthorizationResult> allowed = authCtx.allowed(authKeys.build());

    // Write targets are all checked before any source is evaluated, so a denied target throws even
    // when every source is readable.
    for (AbstractId<?> target : targets) {
      allowed.getOrDefault(authCtx.key(target, StaticAction.DOCUMENT_WRITE),
          AuthorizationResult.RESOURCE_NOT_FOUND).throwExcpetion();
    }

    // Sources come from a `Set`, so the builder never receives a duplicate key, which would make
    // `build()` fail.
    ImmutableMap.Builder<T, PublishedFilter> result = ImmutableMap.builder();
    for (T src : srcs) {
      result.put(src, readAllowed(allowed, authCtx, src));
    }
    return result.build();
  }

  /**
   * Conversion visitor whose constructor fetches, in batch, locks, public-link flags, preview
   * infos and write permissions for the versions given; the `visit` methods only look these up. A
   * version visited without having been passed to the constructor finds no lock, no public link, a
   * `NOT_AVAILABLE` preview and an empty action set. The parent lookup and the owner map come from
   * the caller, so their coverage depends on which creation route built the visitor.
   */
  @ParametersAreNonnullByDefault
  private final class CreateDocumentVisitorImpl extends NullPermeableFunction<DocumentListEntryBO, DocumentListEntry>
      implements CreateDocumentVisitor {
    private final ImmutableMap<PersonId, PersonBO> _persons;
    private final ImmutableMap<StorageId, FilePreviewInfoBO> _previewInfos;
    private final ImmutableSetMultimap<DocumentId, StaticAction> _allowedActions;
    /**
     * Maps a version id to the document id of its folder; the three construction sites supply a
     * path map with fallback, a batched lookup, or a constant.
     */
    private final Function<? super DocumentVersionId, DocumentId> _parentFolder;
    private final ImmutableMap<DocumentId, FileLock> _fileLocks;
    private final ImmutableSet<DocumentId> _hasPublicLinks;

    CreateDocumentVisitorImpl(final ImmutableMap<PersonId, PersonBO> persons,
        Iterable<? extends DocumentVersionBO> versions,
        AuthorizationContext authorizationContext,
        Function<? super DocumentVersionId, DocumentId> parentFolder) {
      _persons = persons;
      _parentFolder = parentFolder;
      // Only file versions take part in the lock and public-link lookups, so folders always get
      // neither.
      ImmutableSet<DocumentId> fileIds = FluentIterable.from(versions).filter(FileVersionBO.class)
          .transform(version -> version.getDocumentId()).toSet();
      _fileLocks = _fileLockFrontendService.getFileLocks(fileIds);
      // With public links switched off, the empty set makes every file report no public links
      // without calling the link service.
      _hasPublicLinks = _featureToggleProvider.isPublicLinksEnabled() ?
          _publicLinkService.hasLinks(fileIds) : ImmutableSet.of();

      // Preview infos are keyed by storage id, not document id, and looked up through
      // `getPreviewStatus`.
      _previewInfos = _filePreviewService.getFilePreviewInfos(FluentIterable.from(versions).filter(FileVersionBO.class)
          .transform(FileVersionBO.GET_STORAGE_ID).toSet());
      // Every version's document, file or folder, gets the `DOCUMENT_WRITE` check. The result
      // holds what `may` returns for those keys and is read per document in `visit`.
      ImmutableSetMultimap.Builder<DocumentId, StaticAction> actionsToCheck = ImmutableSetMultimap.builder();
      for (DocumentVersionBO version : versions) {
        actionsToCheck.putAll(version.getDocumentId(), NEEDED_ACTIONS);
      }
      _allowedActions = authorizationContext.may(actionsToCheck.build());
    }

    @Override
    public Function<FileVersionBO, File> toFile() {
      // Adapts `visit` to a Guava `Function` so it can be used in `FluentIterable.transform`, as
      // `convertDocumentList` does for path folders.
      return new NullPermeableFunction<FileVersionBO, File>() {

        @Override
        protected File applySafe(@Nonnull FileVersionBO input) {
          return visit(input);
        }
      };
    }

    @Override
    public Function<FolderVersionBO, Folder> toFolder() {
      return new NullPermeableFunction<FolderVersionBO, Folder>() {

        @Override
        protected Folder applySafe(@Nonnull FolderVersionBO input) {
          return visit(input);
        }
      };
    }

    @Nonnull
    private FilePreviewStatus getPreviewStatus(StorageId storageId) {
      FilePreviewInfoBO info = _previewInfos.get(storageId);
      // A storage id without preview info reports `NOT_AVAILABLE` instead of null.
      return info != null ? info.getPreviewStatus() : FilePreviewStatus.NOT_AVAILABLE;
    }

    @Override
    public File visit(FileVersionBO file) {
      // The extension is derived from both the file name and the mime type.
      String extension = FileMetaInfoUtil.getFileExtension(file.getName(), file.getMimeType());
      // Unlike the batched data above, download counts are fetched with one service call per
      // visited file.
      int fileVersionDownloads = _documentVersionCountService.getCount(ImmutableSet.of(file.getId())).get(file.getId());
      // A file must resolve to a parent folder; a null parent fails here with a
      // `NullPointerException`.
      return new File(file.getDocumentId(), file.getId(), file.getName(),
          PersonUtil.personFromBO(_persons, file.getOwner()),
          file.getChangeDate(), file.getFileSize(), extension, file.getMimeType(),
          file.getVersion(), _allowedActions.get(file.getDocumentId()), createDownloadUrl(file.getId()),
          createPreviewUrl(file), createVideoCoverUrl(file), createVideoFileUrl(file), getPreviewStatus(file.getStorageId()),
          Preconditions.checkNotNull(_parentFolder.apply(file.getId())),
          file.isPublic(),
          _fileLocks.get(file.getDocumentId()), _hasPublicLinks.contains(file.getDocumentId()), fileVersionDownloads);
    }

    @Override
    public Folder visit(FolderVersionBO folder) {
      // No null check on the parent here, which lets the top path folder in `convertDocumentList`
      // carry a null parent.
      return new Folder(folder.getDocumentId(), folder.getId(), folder.getName(),
          PersonUtil.personFromBO(_persons, folder.getOwner()), folder.getChangeDate(),
          folder.getVersion(), _allowedActions.get(folder.getDocumentId()), _parentFolder.apply(folder.getId()),
          folder.isPublic());
    }

    @Override
    public MicroblogEntry visit(MicroblogEntryBO microblogEntry) {
      // Only the root item id is carried over into the REST entry.
      return new MicroblogEntry(microblogEntry.getRootItemId());
    }

    @Override
    protected DocumentListEntry applySafe(@Nonnull DocumentListEntryBO input) {
      // Double dispatch: the entry calls back the `visit` overload for its own concrete type.
      return input.accept(this);
    }

  }

}
