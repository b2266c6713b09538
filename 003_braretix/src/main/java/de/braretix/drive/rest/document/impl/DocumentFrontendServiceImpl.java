/*
 * Turns document, folder and item business objects into the REST models sent to the frontend,
 * checks read and write permissions on document ids, and streams a folder tree to an HTTP response
 * as a zip archive. For conversion, the service collects the versions to show and builds a
 * CreateDocumentVisitorImpl. Its constructor fetches owners, public-link flags, file locks,
 * preview infos and allowed actions in bulk. Each entry is then built from lookups into that data
 * plus a caller-supplied parent-folder function. The zip download walks folders recursively,
 * writes each permitted file, and afterwards raises the download counters for the file versions it
 * visited.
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
import de.braretix.drive.business.document.DocumentService;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.document.util.FileMetaInfoUtil;
import de.braretix.drive.business.file.FilePreviewService;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.item.ItemReadService;
import de.braretix.drive.business.publiclinks.PublicLinkService;
import de.braretix.drive.business.settings.SettingsService;
import de.braretix.drive.business.thumbor.ThumborService;
import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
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
import de.braretix.drive.common.tenant.model.TenantId;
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
import de.braretix.drive.rest.person.PersonFrontendService;
import de.braretix.drive.rest.util.ContentDispositionUtil;
import de.braretix.drive.rest.util.PersonUtil;
import de.braretix.drive.rest.util.ZipUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.ObjectUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * {@link DocumentFrontendService}.
 */
@Service
public class DocumentFrontendServiceImpl implements DocumentFrontendService {

    /**
     * Actions which will be passed to the frontend.
     */
    private static final ImmutableSet<StaticAction> NEEDED_ACTIONS =
            ImmutableSet.of(StaticAction.DOCUMENT_WRITE, StaticAction.DOCUMENT_DELETE);


    /**
     * Height in pixels requested for video cover images; the width below is derived from it.
     */
    private static final int DEFAULT_VIDEO_COVER_HEIGHT = 625;

    /**
     * Width for a 16:9 cover at the default height, rounded up: 625 / 9.0 * 16.0 = 1111.11…, ceil
     * gives 1112.
     */
    private static final int DEFAULT_VIDEO_COVER_WIDTH = (int) Math.ceil(DEFAULT_VIDEO_COVER_HEIGHT / 9.0 * 16.0);

    private final FilePreviewService _filePreviewService;

    private final PersonFrontendService _personFrontendService;

    private final FolderService _folderService;

    private final FileService _fileService;

    private final ItemReadService _itemReadService;

    private final FileLockFrontendService _fileLockFrontendService;

    private final PublicLinkService _publicLinkService;

    private final SettingsService _settingsService;

    /**
     * Used both to read per-file download counts when building File models and to increment counts
     * after a zip download.
     */
    private final DocumentVersionCountService _documentVersionCountService;

    private final DocumentService _documentService;

    /**
     * Creates an instance of {@link DocumentFrontendServiceImpl}.
     */
    @Autowired
    public DocumentFrontendServiceImpl(final FilePreviewService filePreviewService,
                                       final PersonFrontendService personFrontendService,
                                       final FolderService folderService,
                                       final FileService fileService,
                                       final ItemReadService itemReadService,
                                       final FileLockFrontendService fileLockFrontendService,
                                       final PublicLinkService publicLinkService,
                                       final SettingsService settingsService,
                                       final DocumentVersionCountService documentVersionCountService,
                                       final DocumentService documentService) {
        _filePreviewService = filePreviewService;
        _personFrontendService = personFrontendService;
        _folderService = folderService;
        _fileService = fileService;
        _itemReadService = itemReadService;
        _fileLockFrontendService = fileLockFrontendService;
        _publicLinkService = publicLinkService;
        _settingsService = settingsService;
        _documentVersionCountService = documentVersionCountService;
        _documentService = documentService;
    }

    /**
     * Builds the list view: path folders become a DocumentPath under the root item, and the listed
     * documents are converted with the same visitor so they share one bulk lookup.
     */
    @Override
    public DocumentList convertDocumentList(final DocumentListBO documentListBO,
                                            final AuthorizationContext authCtx) {
        // Listed documents and path folders are combined so the visitor's bulk lookups (owners'
        // data aside) also cover the folders shown in the breadcrumb path.
        final Iterable<DocumentVersionBO> versions =
                FluentIterable.from(documentListBO.getDocuments())
                              .filter(DocumentVersionBO.class)
                              .append(documentListBO.getPath());
        // Maps each path folder's version id to the document id of the path element before it. For
        // a path [A, B, C] this gives A→null, B→A's document, C→B's document.
        final Map<DocumentVersionId, DocumentId> map = new HashMap<>();
        DocumentId parent = null;
        for (final FolderVersionBO pathElement : documentListBO.getPath()) {
            map.put(pathElement.getId(), parent);
            parent = pathElement.getDocumentId();
        }
        // Path versions resolve through the map; a null stored for the first path element is
        // returned as null because containsKey is checked first. Every other version, i.e. the
        // listed documents, gets the list's parent folder document id.
        final CreateDocumentVisitorImpl createDocument =
                new CreateDocumentVisitorImpl(documentListBO.getPersons(), versions, authCtx,
                                              id -> map.containsKey(id) ? map.get(id) :
                                               documentListBO.getParent().getDocumentId());
        // Fetched after the visitor so that an unknown item still yields a path with an id-only
        // Item.
        final Item rootItem = getItem(documentListBO.getParent().getItemId(), authCtx);
        final DocumentPath path = new DocumentPath(FluentIterable.from(documentListBO.getPath())
                                                                 .transform(createDocument.toFolder())
                                                                 .toList(), rootItem);
        return new DocumentList(path,
                                FluentIterable.from(documentListBO.getDocuments())
                                              .transform(createDocument).toList(),
                                documentListBO.getTotalSize());
    }

    @Override
    public Item getItem(final ItemId itemId, final AuthorizationContext authCtx) {
        // An unknown item is not an error here; it yields an Item carrying only the id, without
        // name or actions.
        final ItemBO root = _itemReadService.findItem(itemId);
        if (root == null) {
            return new Item(itemId);
        }

        // Asks in one call which of the three item-level actions the caller may perform; only the
        // allowed ones come back in the multimap.
        final ImmutableSetMultimap<ItemId, StaticAction> allowedActions =
                authCtx.may(ImmutableSetMultimap.of(
                        itemId, StaticAction.SHARE_MANAGE,
                        itemId, StaticAction.DOCUMENT_READ,
                        itemId, StaticAction.DOCUMENT_WRITE));
        // get on a multimap returns an empty set when none of the actions is allowed.
        return new Item(root.getId(), root.getName(), allowedActions.get(itemId));
    }

    /**
     * Within a request the builder starts from the current servlet context path, otherwise from
     * "/drive". Host, port and scheme are cleared so the result is a path-only URL. buildAndExpand
     * fills the single placeholder with the id, e.g.
     * "/drive/api/documents/fileversion/{id}/download" for context path "/drive".
     */
    private static String createRelativeUrlToApiEndpoint(final DocumentVersionId id, final String apiEndpoint) {
        UriComponentsBuilder uriComponentsBuilder = RequestContextHolder.getRequestAttributes() != null ?
                ServletUriComponentsBuilder.fromCurrentContextPath() : UriComponentsBuilder.fromPath("/drive");
        uriComponentsBuilder.host(null).port(null).scheme(null);
        return uriComponentsBuilder.path("/api" + apiEndpoint).buildAndExpand(id).toUriString();
    }

    private String createVideoCoverUrl(final DocumentVersionId fileVersionId) {
        // Appends fixed query parameters so covers are requested at 1112 by 625.
        return createRelativeUrlToApiEndpoint(fileVersionId,
                "/previews/previewImage/{fileVersionId}?width=" + DEFAULT_VIDEO_COVER_WIDTH + "&height=" +
                        DEFAULT_VIDEO_COVER_HEIGHT);
    }

    @VisibleForTesting
    public static String createDownloadUrl(final DocumentVersionId fileVersionId) {
        // Static so it can be called from the inner visitor class and from tests without an
        // instance.
        return createRelativeUrlToApiEndpoint(fileVersionId, "/documents/fileversion/{fileVersionId}/download");
    }

    /**
     * Creates a relative URL to the public Embed page for the file preview (supports audio, video and images).
     *
     * @param fileVersion the file version for which we want to generate an embed url
     * @return the embed url or null if the file is not a supported embed type (audio, video, supported images)
     */
    @VisibleForTesting
    @Nullable
    String createEmbedUrl(final FileVersionBO fileVersion) {
        final DocumentVersionId fileVersionId = fileVersion.getId();
        final MimeType mimeType = MimeTypeUtils.parseMimeType(fileVersion.getMimeType());
        // Only the top-level media type decides, so "video/mp4" and "video/webm" both map to the
        // embed page, while an image type gets a URL only if ThumborService accepts its full MIME
        // type.
        return switch (mimeType.getType()) {
            case "audio", "video" -> createRelativeUrlToApiEndpoint(fileVersionId, "/previews/embed/{id}");
            case "image" -> !ThumborService.isMediaTypeSupported(fileVersion.getMimeType()) ? null :
                    // images have no embed page, so just show the image itself
                    createRelativeUrlToApiEndpoint(fileVersionId, "/previews/previewImage/{fileVersionId}");
            default -> null;
        };
    }

    /**
     * Creates a relative URL to a preview image of the given file (supports video and images).
     *
     * @param fileVersion the file version for which we want to generate an embed url
     * @return the preview image url or null if the file is not a supported embed type with a preview image (video, supported images)
     */
    @VisibleForTesting
    @Nullable
    String createEmbedImagePreviewUrl(final FileVersionBO fileVersion) {
        final DocumentVersionId fileVersionId = fileVersion.getId();
        final MimeType mimeType = MimeTypeUtils.parseMimeType(fileVersion.getMimeType());
        // Unlike createEmbedUrl, audio yields null here because there is no image to show, and
        // video points to a fixed-size cover image instead of the embed page.
        return switch (mimeType.getType()) {
            case "audio" -> null;
            case "video" -> createVideoCoverUrl(fileVersionId);
            case "image" -> !ThumborService.isMediaTypeSupported(fileVersion.getMimeType()) ? null :
                    // images have no embed page, so just show the image itself
                    createRelativeUrlToApiEndpoint(fileVersionId, "/previews/previewImage/{fileVersionId}");
            default -> null;
        };
    }

    /**
     * Finds the parent folder document id for each given version. Every version is first replaced
     * by the current version of its document, so older versions report the parent of the
     * document's current location. Versions for which no parent is found are absent from the
     * result.
     */
    private Map<DocumentVersionId, DocumentId> getParentFolderIdsForVersions(
            final Iterable<? extends DocumentVersionBO> versions) {
        final ImmutableList<? extends DocumentVersionBO> versionList = ImmutableList.copyOf(versions);
        final ImmutableSet<DocumentVersionId> versionIds = versionList.stream().map(DocumentVersionBO::getId).collect(
                ImmutableSet.toImmutableSet());

        // An empty input returns at once and avoids calls to the folder service with empty id
        // sets.
        if (versionList.isEmpty()) {
            return ImmutableMap.of();
        } else {
            final ImmutableMap<DocumentVersionId, DocumentId> documentIdsByVersion = versionList.stream().collect(
                    ImmutableMap.toImmutableMap(DocumentVersionBO::getId, DocumentVersionBO::getDocumentId));
            // One bulk call giving the current version per document id.
            final ImmutableMap<DocumentId, DocumentVersionId> currentVersionByDocument = _folderService.getLastVersionsOfDocuments(
                    ImmutableSet.copyOf(documentIdsByVersion.values()));
            // When no current versions are known at all, the given version ids are used for the
            // path lookup as they are.
            final ImmutableSet<DocumentVersionId> versionsForParentLookup = currentVersionByDocument.isEmpty() ?
                    versionIds :
                    ImmutableSet.copyOf(currentVersionByDocument.values());

            // Each version's path is reduced to the document ids of its folders.
            final ListMultimap<DocumentVersionId, DocumentId> pathIdMultiMap =
                    Multimaps.transformValues(_folderService.getPathBOs(versionsForParentLookup),
                                              DocumentVersionBO.GET_DOCUMENT_ID);

            // Collapse path to parent
            final Map<DocumentVersionId, DocumentId> parentByCurrentVersion =
                    Maps.transformValues(pathIdMultiMap.asMap(),
                                         values -> Iterables.getLast(values));

            // Collapse parent for multiple version IDs to current version
            final ImmutableMap.Builder<DocumentVersionId, DocumentId> result = ImmutableMap.builder();
            // Example: versions v1 and v3 both belong to document D whose current version is v3;
            // both then get the parent found for v3.
            for (final DocumentVersionId versionId : documentIdsByVersion.keySet()) {
                final DocumentId documentId = documentIdsByVersion.get(versionId);
                if (documentId == null) {
                    continue;
                }

                // Falls back to the version itself when its document has no known current version.
                final DocumentVersionId currentVersion = Objects.requireNonNullElse(currentVersionByDocument.get(documentId), versionId);
                final DocumentId parent = parentByCurrentVersion.get(currentVersion);
                if (parent != null) {
                    result.put(versionId, parent);
                }
            }
            return result.build();
        }
    }

    @Override
    public CreateDocumentVisitor documentCreator(final Iterable<? extends DocumentVersionBO> versions,
                                                 final AuthorizationContext authCtx) {
        // Copied once because the iterable is walked several times: here, in
        // getParentFolderIdsForVersions and in the visitor constructor.
        final ImmutableList<? extends DocumentVersionBO> versionList = ImmutableList.copyOf(versions);
        // Null owners are dropped before the single bulk person lookup.
        final ImmutableMap<PersonId, PersonBO> persons =
                _personFrontendService.getPersons(FluentIterable.from(versionList)
                                                                .transform(DocumentVersionBO.GET_OWNER)
                                                                .filter(Predicates.notNull()).toSet());

        final Map<DocumentVersionId, DocumentId> parents = getParentFolderIdsForVersions(versionList);

        // Lookup into the parent map; versions without a parent yield null from the function.
        return new CreateDocumentVisitorImpl(persons, versionList, authCtx,  Objects.requireNonNull((Function<? super DocumentVersionId, DocumentId>) parents::get));
    }

    @Override
    public CreateDocumentVisitor documentCreator(final DocumentVersionBO version,
                                                 final AuthorizationContext authCtx,
                                                 @Nullable final DocumentId parent) {
        final Iterable<? extends DocumentVersionBO> versions = ImmutableList.of(version);
        final ImmutableMap<PersonId, PersonBO> persons =
                _personFrontendService.getPersons(ImmutableSet.of(version.getOwner()));
        // Every version converted by this visitor gets the same parent, which may be null.
        return new CreateDocumentVisitorImpl(persons, versions, authCtx, Functions.constant(parent));
    }

    @Override
    public void checkRead(final AuthorizationContext authCtx, final DocumentVersionId documentVersionId) {
        // Resolves the version's document id first; without one the request is answered as an
        // unknown resource.
        final DocumentId document =
                _documentService.getDocumentIdsOfVersions(Set.of(documentVersionId)).get(documentVersionId);
        if (document == null) {
            throw new UnknownResourceException(
                    "No document id for document version '" + documentVersionId + "' found.");
        }

        // Both the document and the specific version must be readable. The casts select the
        // overload that takes a single AbstractId.
        this.checkRead(authCtx, (AbstractId<?>) document);
        this.checkRead(authCtx, (AbstractId<?>) documentVersionId);
    }

    @Override
    public void checkRead(final AuthorizationContext authCtx,
                          final @Nullable AbstractId<?> nullableId) {
        // The id goes through BadRequestException.checkNotNull before the permission check.
        final AbstractId<?> id = BadRequestException.checkNotNull(nullableId);
        // No write targets, so only a read check on the one id is performed.
        checkReadWrite(authCtx, ImmutableSet.of(), ImmutableSet.of(id));
    }

    /**
     * A key missing from the result map is treated as RESOURCE_NOT_FOUND; throwExcpetion is then
     * called on whatever result was found.
     */
    private static void readAllowed(
            final ImmutableMap<AuthorizationKey<AbstractId<?>>, AuthorizationResult> allowed,
            final AuthorizationContext authCtx, final AbstractId<?> id) {
        final AuthorizationResult result = allowed.getOrDefault(
                authCtx.key(id, StaticAction.DOCUMENT_READ), AuthorizationResult.RESOURCE_NOT_FOUND);
        result.throwExcpetion();
    }

    /**
     * Checks write permission on every target and read permission on every source with one
     * authorization call. All target results are checked before any source, so a failing target is
     * reported even when a source also fails. An id present in both sets yields two distinct keys,
     * one per action.
     */
    @Override
    public void checkReadWrite(final AuthorizationContext authCtx,
                               final Set<? extends AbstractId<?>> targets,
                               final Set<? extends AbstractId> srcs) {
        final ImmutableSet.Builder<AuthorizationKey<AbstractId<?>>> authKeys = ImmutableSet.builder();
        for (final AbstractId<?> target : targets) {
            authKeys.add(authCtx.key(target, StaticAction.DOCUMENT_WRITE));
        }
        for (
                final AbstractId<?> src : srcs) {
            authKeys.add(authCtx.key(src, StaticAction.DOCUMENT_READ));
        }

        // Single bulk query; results are checked afterwards in the loops below.
        final ImmutableMap<AuthorizationKey<AbstractId<?>>, AuthorizationResult> allowed =
                authCtx.allowed(authKeys.build());
        for (final AbstractId<?> target : targets) {
            final AuthorizationResult result = allowed.getOrDefault(
                    authCtx.key(target, StaticAction.DOCUMENT_WRITE),
                    AuthorizationResult.RESOURCE_NOT_FOUND);
            result.throwExcpetion();
        }
        for (final AbstractId<?> src : srcs) {
            readAllowed(allowed, authCtx, src);
        }
    }

    @Override
    public void downloadFolderAsZip(final HttpServletResponse response,
                                    final DocumentVersionId documentVersionId,
                                    final FolderVersionBO folderVersionBO,
                                    final TenantId tenantId) throws IOException {
        final ImmutableList<DocumentVersionBO> folderContents =
                _folderService.getFolderContents(ImmutableSet.of(documentVersionId))
                              .get(documentVersionId);

        // Headers are set before the zip stream is opened, since they cannot change once the body
        // is being written.
        response.setContentType("application/zip");
        // get name of item, if the folder is the root folder (documents)
        final String rootFolderName;
        // For the root folder the item's name is used as the archive name when the item exists,
        // otherwise the folder's own name.
        if (!folderVersionBO.isRoot()) {
            rootFolderName = folderVersionBO.getName();
        } else {
            final ItemBO item = _itemReadService.findItem(folderVersionBO.getItemId());
            if (item != null) {
                rootFolderName = item.getName();
            } else {
                rootFolderName = folderVersionBO.getName();
            }
        }
        // Characters not allowed in file names are replaced by "_", e.g. "Q3: Plan?" becomes "Q3_
        // Plan_.zip".
        ContentDispositionUtil.setContentDispositionAttachment(response::setHeader,
                                                               rootFolderName.replaceAll("[<>\\\\/:?*\"|]", "_") +
                                                                       ".zip");

        // try-with-resources closes the zip stream, which ends the archive in the response. Counts
        // are incremented only if every entry was written without an exception.
        try (ZipArchiveOutputStream zaos = ZipUtil.getZipArchiveOutputStream(response)) {
            ImmutableSet<DocumentVersionId> documentsInZip = putFolderIntoZip(ZipUtil.sanitizeFilename(rootFolderName), folderContents, zaos,
                                      tenantId);
            _documentVersionCountService.increment(documentsInZip);
        }
    }

    /**
     * Recursively writes the folder contents under the path prefix name and returns the ids of all
     * file versions visited, including those in subfolders.
     */
    private ImmutableSet<DocumentVersionId> putFolderIntoZip(final String name,
                                                             final ImmutableList<DocumentVersionBO> folderContents,
                                                             final ZipArchiveOutputStream zos,
                                                             final TenantId tenantId)
            throws ZipException {
        final ImmutableSet.Builder<DocumentVersionId> includedDocuments = ImmutableSet.builder();
        for (final DocumentVersionBO entryBO : folderContents) {
            // The visitor dispatches on the entry's runtime type, so files are written and folders
            // recursed into.
            entryBO.accept(new DocumentVersionBO.Visitor<ObjectUtils.Null>() {
                @Override
                public ObjectUtils.Null visit(final FileVersionBO file) {
                    try {
                        // The id is recorded before addFileToZip, which may skip the file, so
                        // skipped files are still part of the returned set.
                        includedDocuments.add(file.getId());
                        String filePath = name + "/" + ZipUtil.sanitizeFilename(entryBO.getName());
                        addFileToZip(file, filePath, zos, tenantId);
                    } catch (final IOException e) {
                        // IOException is wrapped because the visitor method cannot throw it
                        // directly.
                        throw new ZipException(e);
                    }
                    return ObjectUtils.NULL;
                }

                @Override
                public ObjectUtils.Null visit(final FolderVersionBO folder) {
                    // Each subfolder triggers its own getFolderContents call, so the number of
                    // calls grows with the number of folders in the tree.
                    final ImmutableList<DocumentVersionBO> innerContents =
                            _folderService.getFolderContents(ImmutableSet.of(folder.getId()))
                                          .get(folder.getId());
                    // The prefix grows by one sanitized folder name per level, e.g.
                    // "Root/Sub/file.txt".
                    includedDocuments.addAll(putFolderIntoZip(name + '/' + ZipUtil.sanitizeFilename(folder.getName()),
                                                              innerContents, zos, tenantId));
                    return ObjectUtils.NULL;
                }
            });
        }
        return includedDocuments.build();
    }

    private void addFileToZip(final FileVersionBO file,
                              final String filePath,
                              final ZipArchiveOutputStream zos,
                              final TenantId tenantId) throws IOException {
        // Files are written only when antivirus is disabled for the tenant or the scan status is
        // clean; other files are left out of the archive without an entry.
        if (!_settingsService.isAntivirusEnabled(tenantId) || file.getVirusScanStatus().isClean()) {
            final ByteSource fileSource = _fileService.getFileByteSource(file, tenantId);
            // The entry must be opened, filled and closed in this order before the next entry can
            // start.
            zos.putArchiveEntry(new ZipArchiveEntry(filePath));
            fileSource.copyTo(zos);
            zos.closeArchiveEntry();
        }
    }

    /**
     * Converts document list entries to REST models. All per-document data is fetched in bulk in
     * the constructor, so each visit is mostly map lookups. As an inner class it uses the outer
     * service fields.
     */
    private final class CreateDocumentVisitorImpl
            extends NullPermeableFunction<DocumentListEntryBO, DocumentListEntry>
            implements CreateDocumentVisitor {

        private final ImmutableMap<PersonId, PersonBO> _persons;

        private final ImmutableMap<StorageId, FilePreviewInfoBO> _previewInfos;

        private final ImmutableSetMultimap<DocumentId, StaticAction> _allowedActions;

        /**
         * Maps a version id to its parent folder's document id; may return null.
         */
        private final Function<? super DocumentVersionId, DocumentId> _parentFolder;

        /**
         * Keyed by document id; only file documents are looked up, so folders have no entry.
         */
        private final ImmutableMap<DocumentId, FileLock> _fileLocks;

        /**
         * Document ids that have at least one public link.
         */
        private final ImmutableSet<DocumentId> _hasPublicLinks;

        CreateDocumentVisitorImpl(final ImmutableMap<PersonId, PersonBO> persons,
                                  final Iterable<? extends DocumentVersionBO> versions,
                                  final AuthorizationContext authorizationContext,
                                  final Function<? super DocumentVersionId, DocumentId> parentFolder) {
            _persons = persons;
            _parentFolder = parentFolder;
            // versions is iterated three times (two streams and the loop below), so it must be
            // re-iterable.
            final ImmutableSet<FileVersionBO> fileVersions =
                    StreamSupport.stream(versions.spliterator(), false)
                                 .filter(FileVersionBO.class::isInstance)
                                 .map(FileVersionBO.class::cast)
                                 .collect(ImmutableSet.toImmutableSet());
            final ImmutableSet<DocumentId> fileAndFolderIds =
                    StreamSupport.stream(versions.spliterator(), false)
                                 .map(DocumentVersionBO::getDocumentId)
                                 .collect(ImmutableSet.toImmutableSet());
            // When public links are disabled for the tenant, the set stays empty and every entry
            // reports no public link.
            _hasPublicLinks = _settingsService.isPublicLinksEnabled(authorizationContext.getNonnullTenantId()) ?
                    _publicLinkService.hasLinks(fileAndFolderIds) : ImmutableSet.of();
            _fileLocks = _fileLockFrontendService.getFileLocks(
                    fileVersions.stream().map(DocumentVersionBO::getDocumentId)
                                .collect(ImmutableSet.toImmutableSet()));
            // Preview infos are keyed by storage id, not by version or document id.
            _previewInfos = _filePreviewService.getFilePreviewInfos(
                    fileVersions.stream()
                                .map(FileVersionBO.GET_STORAGE_ID)
                                .collect(Collectors.toSet()));
            // Every version's document is checked for NEEDED_ACTIONS; may returns only the allowed
            // pairs.
            final ImmutableSetMultimap.Builder<DocumentId, StaticAction> actionsToCheck = ImmutableSetMultimap.builder();
            for (final DocumentVersionBO version : versions) {
                actionsToCheck.putAll(version.getDocumentId(), NEEDED_ACTIONS);
            }
            _allowedActions = authorizationContext.may(actionsToCheck.build());
        }

        @Override
        public Function<FileVersionBO, File> toFile() {
            // Wraps visit so files can be converted with FluentIterable.transform.
            return new NullPermeableFunction<FileVersionBO, File>() {
                @Override
                protected File applySafe(final FileVersionBO input) {
                    return visit(input);
                }
            };
        }

        @Override
        public Function<FolderVersionBO, Folder> toFolder() {
            // Used by convertDocumentList to turn path folders into Folder models.
            return new NullPermeableFunction<FolderVersionBO, Folder>() {
                @Override
                protected Folder applySafe(final FolderVersionBO input) {
                    return visit(input);
                }
            };
        }

        /**
         * A file without preview info is reported as NOT_AVAILABLE.
         */
        private FilePreviewStatus getPreviewStatus(final StorageId storageId) {
            FilePreviewInfoBO info = _previewInfos.get(storageId);
            return info != null ? info.getPreviewStatus() : FilePreviewStatus.NOT_AVAILABLE;
        }

        @Override
        public File visit(final FileVersionBO file) {
            final String extension =
                    FileMetaInfoUtil.getFileExtension(file.getName(), file.getMimeType());
            // Download counts are read per file with one call each; a file with no count shows 0.
            Integer fileVersionDownloadsNullable = _documentVersionCountService.getCount(ImmutableSet.of(file.getId())).get(file.getId());
            int fileVersionDownloads = fileVersionDownloadsNullable != null ? fileVersionDownloadsNullable : 0; 
            // checkNotNull on the parent means a file is only converted when the parent function
            // finds a folder for it; otherwise a NullPointerException is thrown.
            return new File(
                    file.getDocumentId(), file.getId(),
                    file.getName(), PersonUtil.personFromBO(_persons, file.getOwner()),
                    file.getChangeDate(), file.getFileSize(),
                    extension, file.getMimeType(),
                    file.getVersion(),
                    getAllowedActions(file),
                    createDownloadUrl(file.getId()),
                    getPreviewStatus(file.getStorageId()),
                    Preconditions.checkNotNull(_parentFolder.apply(file.getId())),
                    _fileLocks.get(file.getDocumentId()),
                    _hasPublicLinks.contains(file.getDocumentId()),
                    fileVersionDownloads,
                    createEmbedUrl(file),
                    createEmbedImagePreviewUrl(file),
                    file.getVirusScanStatus());
        }
        /**
         * Sets the allowed actions, considering also the antivirus status.
         *
         * @param file The file version that is checked for its allowed actions.
         * @return The allowed actions.
         */
        private ImmutableSet<StaticAction> getAllowedActions(FileVersionBO file) {
            // Copies the precomputed actions and adds DOCUMENT_DOWNLOAD under the same antivirus
            // condition addFileToZip uses, so the frontend offers download only for files the zip
            // would include.
            HashSet<StaticAction> staticActions = new HashSet<>(_allowedActions.get(file.getDocumentId()));
            if (!_settingsService.isAntivirusEnabled(file.getTenantId()) || file.getVirusScanStatus().isClean()) {
                staticActions.add(StaticAction.DOCUMENT_DOWNLOAD);
            }
            return ImmutableSet.copyOf(staticActions);
        }

        @Override
        public Folder visit(final FolderVersionBO folder) {
            // Unlike files, a folder's parent is passed on even when null, as for the first
            // element of a breadcrumb path.
            return new Folder(
                    folder.getDocumentId(), folder.getId(),
                    folder.getName(), PersonUtil.personFromBO(_persons, folder.getOwner()),
                    folder.getChangeDate(), folder.getVersion(), _allowedActions.get(folder.getDocumentId()),
                    _parentFolder.apply(folder.getId()),
                    _hasPublicLinks.contains(folder.getDocumentId()));
        }

        @Override
        protected DocumentListEntry applySafe(final DocumentListEntryBO input) {
            // Double dispatch: the entry calls back the matching visit method for a file or a
            // folder.
            return input.accept(this);
        }
    }

}
