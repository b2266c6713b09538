package de.braretix.drive.rest.document;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.MicroblogEntryBO;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentListEntry;
import de.braretix.drive.rest.models.File;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.Item;
import de.braretix.drive.rest.models.MicroblogEntry;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Frontend services related to document input/output for documents.
 */
@ParametersAreNonnullByDefault
public interface DocumentFrontendService {

    /**
     * Converts a document list from the BO layer into a structure for the front end.
     *
     * @param documentList The document list from the BO layer
     * @param authCtx the Authentication context of the user who wants to see the document list.
     * @return A converted document list for the front end.
     */
    @Nonnull
    DocumentList convertDocumentList(DocumentListBO documentList,
                                     AuthorizationContext authCtx);

    /**
     * Returns the front end representation of the requested item, automatically checks security.
     *
     * @param itemId  the item id.
     * @param authCtx for security checks.
     * @return the requested item.
     */
    @Nonnull
    Item getItem(ItemId itemId, AuthorizationContext authCtx);

    /**
     * Initiates a download of the given folder (as a ZIP archive) whose latest version is included in the given document version.
     * The ZIP archive will be sent in the response.
     * It is required that the user has access to the document at least as of the latest document version id that is included in the given document version.
     *
     * @param response                Download response for HTTP
     * @param authenticatedFolderDocumentVersion The document version for which the given latest folder version is the most recent version as of now.
     *                                We require permissions as of the document version of a folder.
     * @param latestFolderVersion     The latest version of the folder.
     * @throws IOException If zipping and cloud file storage access is not successful
     */
    void downloadFolderAsZip(HttpServletResponse response, DocumentVersionId authenticatedFolderDocumentVersion,
                             FolderVersionBO latestFolderVersion) throws IOException;

    /**
     * Creates a visitor instance which always creates the document as of the latest available back end version.
     *
     * @param documentVersions All known versions of all documents we want to retrieve.
     *                         For each document version, it has to be checked, whether its document version was known <b>at that point in time</b>,
     *                         that is ((When the document version got published) or (for which authenticated document version was the document created)) &le; This document version.
     * @param authCtx          The user context
     * @param publishedFilter  A filter to return deleted but published and published elements, or only published elements.
     * @return assembly context
     */
    @Nonnull
    CreateDocumentVisitor documentCreator(
            Iterable<? extends DocumentVersionBO> documentVersions,
            AuthorizationContext authCtx,
            PublishedFilter publishedFilter
    );

    /**
     * Creates document visitor for the given document version.
     *
     * @param documentVersion the document version.
     * @param authCtx         the user context.
     * @param authenticatedDocumentVersion When given, the permissions of the current document will not be checked.
     *                                     Warning: A manually specified but forged this parameter here will cause a serious security issue!
     * @return assembly context
     */
    @Nonnull
    CreateDocumentVisitor documentCreator(
            DocumentVersionBO documentVersion,
            AuthorizationContext authCtx,
            @Nullable DocumentId authenticatedDocumentVersion);

    /**
     * Checks whether the given user is allowed to read the given document version's content.
     *
     * @param authCtx       the user context
     * @param documentVersionIdToCheck The document version id to check.
     */
    @Nonnull
    PublishedFilter checkRead(final AuthorizationContext authCtx,
                              final DocumentVersionId documentVersionIdToCheck
    ) throws PermissionDeniedException, BadRequestException, UnknownResourceBusinessException;

    /**
     * Checks whether the given user is allowed to read the given abstract id's content.
     *
     * @param authCtx       the user context
     * @param documentId The id to check, may be null.
     */
    @Nonnull
    PublishedFilter checkRead(final AuthorizationContext authCtx,
                              @Nullable final AbstractId<?> documentId
    ) throws PermissionDeniedException, BadRequestException, UnknownResourceBusinessException;

    /**
     * Result keys have type T, the element type of requestedIds, while ids may hold any
     * AbstractId. Each key maps to the PublishedFilter that applies to it.
     */
    @Nonnull
    <T extends AbstractId<?>> ImmutableMap<T, PublishedFilter> checkReadWrite(
            AuthorizationContext authCtx,
            Set<? extends AbstractId<?>> ids, Set<? extends T> requestedIds
    );

    /**
     * Narrows the visitor's result type for each entry kind. Callers holding this interface get
     * File, Folder or MicroblogEntry directly without casting. This compiles only because each of
     * these types is a subtype of DocumentListEntry.
     */
    interface CreateDocumentVisitor extends DocumentListEntryBO.Visitor<DocumentListEntry> {

        /**
         * Covariant override: a file version always yields a File.
         */
        @Override
        File visit(FileVersionBO fileVersionBO);

        /**
         * Covariant override: a folder version always yields a Folder.
         */
        @Override
        Folder visit(FolderVersionBO folderVersionBO);

        /**
         * Covariant override: a microblog entry always yields a MicroblogEntry.
         */
        @Override
        MicroblogEntry visit(MicroblogEntryBO microblogEntryBO);

        /**
         * Guava Function form of the file visit, for transform calls over collections of
         * FileVersionBO. Results keep the File type.
         */
        @Nonnull
        Function<FileVersionBO, File> toFile();

        /**
         * Guava Function form of the folder visit, for transform calls over collections of
         * FolderVersionBO. Results keep the Folder type.
         */
        @Nonnull
        Function<FolderVersionBO, Folder> toFolder();

    }

}
