/*
 * Converts document business objects into REST models, checks read and write permissions, and
 * streams folders as ZIP downloads. For a listing, convertDocumentList builds a
 * CreateDocumentVisitorImpl. Its constructor fetches public-link flags, file locks, preview infos
 * and allowed actions for all versions in one batch each. Each entry is then dispatched to the
 * matching visit method to build a File, Folder or MicroblogEntry. Parent folders come from a
 * function chosen by the caller: the listing path, the folder service, or a constant.
 * checkReadWrite gathers every permission key into a single authorization call.
 * downloadFolderAsZip walks the folder tree recursively into the response stream and then
 * increments download counts for the files it wrote.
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
import com.google.common.io.ByteSource;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.AuthorizationKey;
import de.braretix.drive.business.authorization.AuthorizationResult;
import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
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
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.exceptions.ZipException;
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
import de.braretix.drive.rest.util.ContentDispositionUtil;
import de.braretix.drive.rest.util.PersonUtil;
import de.braretix.drive.rest.util.ZipUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

@Service
@ParametersAreNonnullByDefault
public class DocumentFrontendServiceImpl implements
        DocumentFrontendService {

    /**
     * Both actions are checked for every version a visitor is built for; each File or Folder
     * exposes the granted subset of these as its allowed actions.
     */
    private static final ImmutableSet<StaticAction> NEEDED_ACTIONS = ImmutableSet.of(
            StaticAction.DOCUMENT_WRITE,
            StaticAction.DOCUMENT_DELETE);

    /**
     * The inner visitor class is not static and reads several of these collaborators directly, so
     * they are used both by this service and by every CreateDocumentVisitorImpl it creates.
     */
    private final FilePreviewService _filePreviewService;
    private final PersonFrontendService _personFrontendService;
    private final FolderService _folderService;
    private final FileService _fileService;
    private final ItemReadService _itemReadService;
    private final FileLockFrontendService _fileLockFrontendService;
    private final PublicLinkService _publicLinkService;
    private final FeatureToggleProvider _featureToggleProvider;
    private final DocumentVersionCountService _documentVersionCountService;
    private final DocumentService _documentService;

    @Autowired
    public DocumentFrontendServiceImpl(final FilePreviewService filePreviewService,
            final PersonFrontendService personFrontendService,
            final FolderService folderService,
            final FileService fileService,
            final ItemReadService itemReadService,
            final FileLockFrontendService fileLockFrontendService,
            final PublicLinkService publicLinkService,
            final FeatureToggleProvider featureToggleProvider,
            final DocumentVersionCountService documentVersionCountService,
            final DocumentService documentService) {
        _filePreviewService = filePreviewService;
        _personFrontendService = personFrontendService;
        _folderService = folderService;
        _fileService = fileService;
        _itemReadService = itemReadService;
        _fileLockFrontendService = fileLockFrontendService;
        _publicLinkService = publicLinkService;
        _featureToggleProvider = featureToggleProvider;
        _documentVersionCountService = documentVersionCountService;
        _documentService = documentService;
    }

    @Override
    public DocumentList convertDocumentList(final DocumentListBO documentListBO, final AuthorizationContext authCtx) {
        // Microblog entries are dropped by the type filter, and the path folders are appended, so
        // the visitor's batch lookups cover both the listed entries and the breadcrumb folders.
        final Iterable<DocumentVersionBO> versions = FluentIterable
                .from(documentListBO.getDocuments())
                .filter(DocumentVersionBO.class)
                .append(documentListBO.getPath());
        // Maps each path folder's version id to the document id of the folder before it in the
        // path, so the first path element maps to null.
        final Map<DocumentVersionId, DocumentId> map = new HashMap<>();
        DocumentId parent = null;
        /*
         * Calculate parent document mapping
         */
        for (final FolderVersionBO pathElement : documentListBO.getPath()) {
            map.put(pathElement.getId(), parent);
            parent = pathElement.getDocumentId();
        }
        // Listed entries are not in the path map, so they fall back to the listing parent's
        // document id; containsKey is used so the null stored for the first path element is kept
        // instead of being replaced by the fallback.
        final CreateDocumentVisitorImpl createDocument = new CreateDocumentVisitorImpl(
                documentListBO.getPersons(),
                versions,
                authCtx,
                v -> map.containsKey(v) ? map.get(v) : documentListBO.getParent().getDocumentId());
        // The root item goes through getItem, which does its own permission query for that item.
        final Item rootItem = getItem(documentListBO.getParent().getItemId(), authCtx);
        // Path folders go through toFolder, so they carry the same permission, link and parent
        // data as listed folders.
        final DocumentPath path = new DocumentPath(
                FluentIterable.from(documentListBO.getPath())
                        .transform(createDocument.toFolder())
                        .toList(),
                rootItem);
        // Each entry is converted through the visitor's apply, which dispatches via accept; the
        // total size is copied from the business object and is independent of how many documents
        // this page holds.
        return new DocumentList(
                path,
                FluentIterable.from(documentListBO.getDocuments())
                        .transform(createDocument)
                        .toList(),
                documentListBO.getTotalSize());
    }

    @Override
    public Item getItem(final ItemId itemId, final AuthorizationContext authCtx) {
        // When the item service returns nothing for the id, a bare Item holding only the id is
        // returned and no permission query is made.
        final ItemBO root = this._itemReadService.getItems(ImmutableSet.of(itemId)).get(itemId);
        if (root == null) {
            return new Item(itemId);
        }
        // One call asks which of the three actions are allowed on the item; get on the result
        // yields an empty set when none is granted.
        final ImmutableSetMultimap<ItemId, StaticAction> allowedActions = authCtx.may(ImmutableSetMultimap.of(
                itemId, StaticAction.SHARE_MANAGE,
                itemId, StaticAction.DOCUMENT_READ,
                itemId, StaticAction.DOCUMENT_WRITE));
        // orNull turns an absent parent into null for the REST model.
        return new Item(
                root.getId(),
                root.getParent().orNull(),
                root.getName(),
                allowedActions.get(itemId));
    }

    @Nonnull
    private static String createRelativeUrlToApiEndpoint(final DocumentVersionId id, final String apiEndpoint) {
        final UriComponentsBuilder uriComponentsBuilder = RequestContextHolder.getRequestAttributes() != null
                ? ServletUriComponentsBuilder.fromCurrentContextPath()
                : UriComponentsBuilder.fromPath("/drive");
        // remove everything except the path
        uriComponentsBuilder
                .host(null)
                .port(null)
                .scheme(null);
        // Prefixes "/api" and fills the single placeholder with the id value; example: context
        // "/drive", endpoint "/documents/fileversion/{fileVersionId}/download" and id value 42
        // give "/drive/api/documents/fileversion/42/download".
        return uriComponentsBuilder
                .path("/api" + apiEndpoint)
                .buildAndExpand(id.getId())
                .toUriString();
    }

    @Nonnull
    private String createVideoCoverUrl(final DocumentVersionId id) {
        // The size options are appended to the endpoint text, so every video cover asks for a 450
        // by 450 preview.
        final String options = "?width=450&height=450";
        final String path = "/previews/previewImage/{fileVersionId}" + options;
        return createRelativeUrlToApiEndpoint(id, path);
    }

    @Nonnull
    @VisibleForTesting
    public static String createDownloadUrl(final DocumentVersionId fileVersionId) {
        final String path = "/documents/fileversion/{fileVersionId}/download";
        return createRelativeUrlToApiEndpoint(fileVersionId, path);
    }

    @CheckForNull
    @VisibleForTesting
    String createEmbedUrl(final FileVersionBO fileVersionBo) {
        final DocumentVersionId fileVersionId = fileVersionBo.getId();
        final MimeType mimeType = MimeTypeUtils.parseMimeType(fileVersionBo.getMimeType());
        final String path;
        switch (mimeType.getType()) {
        case "audio":
        case "video":
            path = "/previews/embed/{id}";
            break;
        case "image":
            if (!ThumborService.isMediaTypeSupported(fileVersionBo.getMimeType())) {
                return null;
            }
            path = "/previews/previewImage/{fileVersionId}";
            break;
        default:
            return null;
        }
        return createRelativeUrlToApiEndpoint(fileVersionId, path);
    }

    @CheckForNull
    @VisibleForTesting
    String createEmbedImagePreviewUrl(final FileVersionBO fileVersionBo) {
        final DocumentVersionId fileVersionId = fileVersionBo.getId();
        final MimeType mimeType = MimeTypeUtils.parseMimeType(fileVersionBo.getMimeType());
        switch (mimeType.getType()) {
        case "video":
            return createVideoCoverUrl(fileVersionId);
        case "image":
            if (!ThumborService.isMediaTypeSupported(fileVersionBo.getMimeType())) {
                return null;
            }
            return createRelativeUrlToApiEndpoint(fileVersionId, "/previews/previewImage/{fileVersionId}");
        default:
            return null;
        }
    }

    @Nonnull
    private Map<DocumentVersionId, DocumentId> getParentFolderIdsForVersions(
            final ImmutableSet<DocumentVersionId> versionIds, final PublishedFilter publishedFilter) {
        // An empty set returns at once without calling the folder service.
        if (versionIds.isEmpty()) {
            return ImmutableMap.of();
        } else {
            // getPathBOs yields, per version, the list of folders on its path; each folder is
            // replaced by its document id.
            final ListMultimap<DocumentVersionId, DocumentId> pathIdMultiMapMap = Multimaps.transformValues(
                    this._folderService.getPathBOs(versionIds, publishedFilter),
                    DocumentVersionBO.GET_DOCUMENT_ID);
            // The last folder of each path is taken as the parent. The result is a lazy view
            // computed on each lookup, and versions the folder service returned no path for are
            // absent, so a lookup for them yields null.
            return Maps.transformValues(
                    Multimaps.asMap(pathIdMultiMapMap),
                    values -> Iterables.getLast(values));
        }
    }

    /**
     * Converts document business objects into REST models. Everything except download counts is
     * fetched once in the constructor, so visiting many entries does not query services per entry.
     */
    @ParametersAreNonnullByDefault
    private final class CreateDocumentVisitorImpl
            extends NullPermeableFunction<DocumentListEntryBO, DocumentListEntry>
            implements CreateDocumentVisitor {

        private final ImmutableMap<PersonId, PersonBO> _persons;
        /**
         * Keyed by storage id rather than document id, because preview generation is tied to the
         * stored content.
         */
        private final ImmutableMap<StorageId, FilePreviewInfoBO> _previewInfos;
        /**
         * Holds, per document, only those NEEDED_ACTIONS that the authorization context granted.
         */
        private final ImmutableSetMultimap<DocumentId, StaticAction> _allowedActions;
        /**
         * Maps a version id to its parent folder's document id; depending on the creator, it may
         * return null for unknown versions.
         */
        private final Function<? super DocumentVersionId, DocumentId> _parentFolder;
        /**
         * Filled only for file documents; folders never have an entry here.
         */
        private final ImmutableMap<DocumentId, FileLock> _fileLocks;
        /**
         * Stays empty when public links are disabled by the feature toggle.
         */
        private final ImmutableSet<DocumentId> _hasPublicLinks;

        CreateDocumentVisitorImpl(final ImmutableMap<PersonId, PersonBO> persons,
                final Iterable<? extends DocumentVersionBO> versions, final AuthorizationContext auth,
                final Function<? super DocumentVersionId, DocumentId> parentFolder) {
            this._persons = persons;
            this._parentFolder = parentFolder;
            // The versions iterable is traversed three times, twice here and once in the loop
            // below, so it must be re-iterable.
            final ImmutableSet<FileVersionBO> fileVersions = StreamSupport.stream(versions.spliterator(), false).filter(
                    FileVersionBO.class::isInstance)
                    .map(FileVersionBO.class::cast)
                    .collect(ImmutableSet.toImmutableSet());
            final ImmutableSet<DocumentId> fileAndFolderIds = StreamSupport.stream(versions.spliterator(), false).map(
                    DocumentVersionBO::getDocumentId)
                    .collect(ImmutableSet.toImmutableSet());

            // With the toggle off, the public link service is not called at all.
            this._hasPublicLinks = _featureToggleProvider.isPublicLinksEnabled()
                    ? _publicLinkService.hasLinks(fileAndFolderIds)
                    : ImmutableSet.of();

            // Locks are looked up only for file documents.
            this._fileLocks = _fileLockFrontendService.getFileLocks(
                    fileVersions.stream().map(DocumentVersionBO::getDocumentId)
                            .collect(ImmutableSet.toImmutableSet()));

            // One batch call for the preview infos of all files, keyed by their storage ids.
            this._previewInfos = _filePreviewService.getFilePreviewInfos(
                    fileVersions.stream().map(FileVersionBO::getStorageId).collect(Collectors.toSet()));

            // Every document gets both needed actions; a document that appears twice, for example
            // as entry and path element, is collapsed by the set multimap.
            final ImmutableSetMultimap.Builder<DocumentId, StaticAction> actionsToCheck = ImmutableSetMultimap.builder();
            for (final DocumentVersionBO version : versions) {
                actionsToCheck.putAll(
                        version.getDocumentId(),
                        NEEDED_ACTIONS);
            }
            // A single authorization call covers all documents of the visitor.
            this._allowedActions = auth.may(actionsToCheck.build());
        }

        @Override
        public Function<FileVersionBO, File> toFile() {
            return new NullPermeableFunction<FileVersionBO, File>() {
                @Override
                protected File applySafe(final FileVersionBO input) {
                    return visit(input);
                }
            };
        }

        @Override
        public Function<FolderVersionBO, Folder> toFolder() {
            return new NullPermeableFunction<FolderVersionBO, Folder>() {
                @Override
                protected Folder applySafe(final FolderVersionBO input) {
                    return visit(input);
                }
            };
        }

        @Nonnull
        private FilePreviewStatus getPreviewStatus(final StorageId storageId) {
            // Storage ids without a prefetched info report NOT_AVAILABLE instead of failing.
            final FilePreviewInfoBO info = this._previewInfos.get(storageId);
            if (info != null) {
                return info.getPreviewStatus();
            } else {
                return FilePreviewStatus.NOT_AVAILABLE;
            }
        }

        @Override
        public File visit(final FileVersionBO file) {
            final String extension = FileMetaInfoUtil.getFileExtension(
                    file.getName(), file.getMimeType());
            // Download counts are queried per file, one service call each; the returned map must
            // contain the id, because the value is unboxed into an int.
            final int fileVersionDownloads = _documentVersionCountService
                    .getCount(ImmutableSet.of(file.getId()))
                    .get(file.getId());

            // The parent lookup must give a non-null result for files, otherwise checkNotNull
            // throws; the file lock is null when the document has none.
            return new File(
                    file.getDocumentId(),
                    file.getId(),
                    file.getName(),
                    PersonUtil.personFromBO(this._persons, file.getOwner()),
                    file.getChangeDate(),
                    file.getFileSize(),
                    extension,
                    file.getMimeType(),
                    file.getVersion(),
                    this._allowedActions.get(file.getDocumentId()),
                    createDownloadUrl(file.getId()),
                    getPreviewStatus(file.getStorageId()),
                    Preconditions.checkNotNull(this._parentFolder.apply(file.getId())),
                    file.isPublic(),
                    this._fileLocks.get(file.getDocumentId()),
                    this._hasPublicLinks.contains(file.getDocumentId()),
                    fileVersionDownloads,
                    createEmbedUrl(file),
                    createEmbedImagePreviewUrl(file));
        }

        @Override
        public Folder visit(final FolderVersionBO folder) {
            // Unlike files, a folder may have a null parent, for example the first element of a
            // listing path.
            final DocumentId parent = this._parentFolder.apply(folder.getId());
            return new Folder(
                    folder.getDocumentId(),
                    folder.getId(),
                    folder.getName(),
                    PersonUtil.personFromBO(this._persons, folder.getOwner()),
                    folder.getChangeDate(),
                    folder.getVersion(),
                    this._allowedActions.get(folder.getDocumentId()),
                    parent,
                    this._hasPublicLinks.contains(folder.getDocumentId()),
                    folder.isPublic());
        }

        @Override
        public MicroblogEntry visit(final MicroblogEntryBO microblogEntry) {
            // Only the root item id is carried; no prefetched data is used.
            return new MicroblogEntry(microblogEntry.getRootItemId());
        }

        @Override
        protected DocumentListEntry applySafe(final DocumentListEntryBO input) {
            // Double dispatch: the entry's accept calls back into the visit overload for its
            // concrete type.
            return input.accept(this);
        }
    }

    @Override
    public CreateDocumentVisitor documentCreator(final Iterable<? extends DocumentVersionBO> versions,
            final AuthorizationContext authCtx, final PublishedFilter publishedFilter) {
        // Owners are collected with nulls removed and fetched in one call.
        final ImmutableMap<PersonId, PersonBO> persons = this._personFrontendService.getPersons(
                FluentIterable.from(versions).transform(DocumentVersionBO.GET_OWNER)
                        .filter(Predicates.notNull()).toSet());
        // Parents are resolved through the folder service's paths for all versions at once.
        final ImmutableSet<DocumentVersionId> versionIds = FluentIterable.from(versions)
                .transform(v -> v.getId()).toSet();
        final Map<DocumentVersionId, DocumentId> parents = getParentFolderIdsForVersions(versionIds, publishedFilter);
        // parents::get returns null for versions without a resolved path, which makes visiting
        // such a file fail its parent check.
        return new CreateDocumentVisitorImpl(persons, versions, authCtx, parents::get);
    }

    @Override
    public CreateDocumentVisitor documentCreator(final DocumentVersionBO version, final AuthorizationContext authCtx,
            final DocumentId parent) {
        final Iterable<? extends DocumentVersionBO> versions = ImmutableList.of(version);
        // The owner must be non-null here, since ImmutableSet.of rejects null elements.
        final ImmutableMap<PersonId, PersonBO> persons = this._personFrontendService.getPersons(
                ImmutableSet.of(version.getOwner()));
        // Every version visited by this creator reports the same given parent.
        return new CreateDocumentVisitorImpl(persons, versions, authCtx, Functions.constant(parent));
    }

    @Override
    public PublishedFilter checkRead(final AuthorizationContext authCtx, final DocumentVersionId documentVersionId) {
        // Check read permissions for the document and the version
        final DocumentId document = _documentService.getDocumentIdsOfVersions(
                Set.of(documentVersionId)).get(documentVersionId);
        // A version with no known document is reported as an unknown resource before any
        // permission check.
        if (document == null) {
            throw new UnknownResourceException("No document id for document version '" + documentVersionId + "' found.");
        }
        // The document is checked first and its result discarded, so a refusal on the document
        // fails the call; the casts select the AbstractId overload instead of calling this method
        // again.
        checkRead(authCtx, (AbstractId<?>) document);
        return checkRead(authCtx, (AbstractId<?>) documentVersionId);
    }

    @Override
    public PublishedFilter checkRead(
            final AuthorizationContext authCtx,
            final AbstractId<?> nullableId) {
        // A null id is rejected through BadRequestException.checkNotNull before any authorization
        // work.
        final AbstractId<?> id = BadRequestException.checkNotNull(nullableId);
        // No write targets are passed, so only the read keys are checked; the id is a source, so
        // the result map holds an entry for it.
        final PublishedFilter result = checkReadWrite(
                authCtx,
                ImmutableSet.of(),
                ImmutableSet.of(id)).get(id);
        return Preconditions.checkNotNull(result);
    }

    @Nonnull
    private static PublishedFilter readAllowed(
            final ImmutableMap<AuthorizationKey<AbstractId<?>>, AuthorizationResult> allowed,
            final AuthorizationContext authCtx,
            final AbstractId<?> id) {
        // Keys missing from the result default to RESOURCE_NOT_FOUND; private read permission wins
        // and allows both published and private content.
        final AuthorizationResult readPrivateAllowed = allowed.getOrDefault(
                authCtx.key(id, StaticAction.DOCUMENT_READ_PRIVATE),
                AuthorizationResult.RESOURCE_NOT_FOUND);
        if (readPrivateAllowed.isOk()) {
            return PublishedFilter.PUBLISHED_OR_PRIVATE;
        }
        final AuthorizationResult readPublicAllowed = allowed.getOrDefault(
                authCtx.key(id, StaticAction.DOCUMENT_READ),
                AuthorizationResult.RESOURCE_NOT_FOUND);
        // Without private access, the public read result's throwExcpetion decides whether the call
        // fails before ONLY_PUBLISHED is returned.
        readPublicAllowed.throwExcpetion();
        return PublishedFilter.ONLY_PUBLISHED;
    }

    @Override
    public <T extends AbstractId<?>> ImmutableMap<T, PublishedFilter> checkReadWrite(
            final AuthorizationContext authCtx,
            final Set<? extends AbstractId<?>> targets,
            final Set<? extends T> srcs) {
        // Example: targets {F} and sources {A, B} build five keys, write on F plus read and
        // read-private on each of A and B, sent in one call.
        final ImmutableSet.Builder<AuthorizationKey<AbstractId<?>>> authKeys = ImmutableSet.builder();
        for (final AbstractId<?> target : targets) {
            authKeys.add(authCtx.key(target, StaticAction.DOCUMENT_WRITE));
        }
        for (final T src : srcs) {
            authKeys.add(authCtx.key(src, StaticAction.DOCUMENT_READ));
            authKeys.add(authCtx.key(src, StaticAction.DOCUMENT_READ_PRIVATE));
        }
        final ImmutableMap<AuthorizationKey<AbstractId<?>>, AuthorizationResult> allowed = authCtx.allowed(
                authKeys.build());
        // All write targets are checked before any source, so a refused write fails the whole call
        // even when reads would pass.
        for (final AbstractId<?> target : targets) {
            allowed.getOrDefault(
                    authCtx.key(target, StaticAction.DOCUMENT_WRITE),
                    AuthorizationResult.RESOURCE_NOT_FOUND)
                    .throwExcpetion();
        }
        // Sources come from a Set, so the builder never sees a duplicate key.
        final ImmutableMap.Builder<T, PublishedFilter> result = ImmutableMap.builder();
        for (final T src : srcs) {
            result.put(src, readAllowed(allowed, authCtx, src));
        }
        return result.build();
    }

    @Override
    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification = "https://github.com/spotbugs/spotbugs/issues/756")
    public void downloadFolderAsZip(final HttpServletResponse response, final DocumentVersionId documentVersionId,
            final FolderVersionBO folderVersionBO) throws IOException {

        // Folder contents are fetched before any header is written to the response.
        final ImmutableList<DocumentVersionBO> folderContents = this._folderService
                .getFolderContents(ImmutableSet.of(documentVersionId))
                .get(documentVersionId);

        response.setContentType("application/zip");

        // A root folder takes the name of its item, since the root's own name is not used.
        final String rootFolderName;
        if (!folderVersionBO.isRoot()) {
            rootFolderName = folderVersionBO.getName();
        } else {
            rootFolderName = this._itemReadService.getItems(ImmutableSet.of(folderVersionBO.getItemId()))
                    .get(folderVersionBO.getItemId()).getName();
        }
        // Characters forbidden in common file systems become underscores for the download name;
        // example: "a/b:c" gives "a_b_c.zip".
        ContentDispositionUtil.setContentDispositionAttachment(
                response::setHeader,
                rootFolderName
                        .replaceAll("[<>\\\\/:?*\"|]", "_")
                        + ".zip");

        // Closing the stream in try-with-resources finishes the archive; counts are incremented
        // only after every entry is written, so a ZipException thrown earlier skips the increment.
        try (ZipArchiveOutputStream zaos = ZipUtil.getZipArchiveOutputStream(response)) {
            // All entries are nested under the sanitized root folder name inside the archive.
            final ImmutableSet<DocumentVersionId> documentsInZip = putFolderIntoZip(
                    ZipUtil.sanitizeFilename(rootFolderName),
                    folderContents,
                    zaos);
            this._documentVersionCountService.increment(documentsInZip);
        }
    }

    @Nonnull
    private ImmutableSet<DocumentVersionId> putFolderIntoZip(
            final String name,
            final ImmutableList<DocumentVersionBO> folderContents,
            final ZipArchiveOutputStream zos) throws ZipException {
        final ImmutableSet.Builder<DocumentVersionId> includedDocuments = ImmutableSet.builder();
        for (final DocumentVersionBO entryBO : folderContents) {
            entryBO.accept(new DocumentVersionBO.Visitor<ObjectUtils.Null>() {

                @Override
                public ObjectUtils.Null visit(final FileVersionBO file) {
                    try {
                        includedDocuments.add(file.getId());
                        // The entry path is the parent path plus the sanitized name; entryBO and
                        // file are the same object here.
                        final String filePath = name + '/' +
                                ZipUtil.sanitizeFilename(entryBO.getName());
                        // Commons Compress needs this order: open the entry, write its bytes, then
                        // close the entry before the next one.
                        zos.putArchiveEntry(new ZipArchiveEntry(filePath));
                        final ByteSource fileSource = _fileService.getFileByteSource(file);
                        fileSource.copyTo(zos);
                        zos.closeArchiveEntry();
                        return ObjectUtils.NULL;
                    } catch (final IOException e) {
                        // Visitor methods cannot throw checked exceptions, so I/O failures are
                        // wrapped in ZipException.
                        throw new ZipException(e);
                    }
                }

                @Override
                public ObjectUtils.Null visit(final FolderVersionBO folder) {
                    // One folder-service call per subfolder, and the recursion depth equals the
                    // nesting depth of the folder tree.
                    final ImmutableList<DocumentVersionBO> innerContents = _folderService
                            .getFolderContents(ImmutableSet.of(folder.getId()))
                            .get(folder.getId());
                    // Subfolder entries extend the current path, and their file ids are merged
                    // into this level's result.
                    includedDocuments.addAll(
                            putFolderIntoZip(
                                    name + '/' + ZipUtil.sanitizeFilename(folder.getName()),
                                    innerContents,
                                    zos));
                    return ObjectUtils.NULL;
                }

            });
        }
        return includedDocuments.build();
    }
}
