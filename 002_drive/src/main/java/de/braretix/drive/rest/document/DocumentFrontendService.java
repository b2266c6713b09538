/*
 * Declares the document operations the REST layer relies on: converting business document lists
 * and versions into frontend models, fetching a single item, streaming a folder as a zip, and
 * checking read or read-write access. Conversion runs through a visitor obtained from
 * documentCreator, which maps each file or folder version to its frontend counterpart. The access
 * checks return nothing and report denial only by throwing.
 */
package de.braretix.drive.rest.document;

import com.google.common.base.Function;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.exception.UnknownResourceBusinessException;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentListBO;
import de.braretix.drive.common.document.model.DocumentListEntryBO;
import de.braretix.drive.common.document.model.DocumentVersionBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.rest.exceptions.BadRequestException;
import de.braretix.drive.rest.models.DocumentList;
import de.braretix.drive.rest.models.DocumentListEntry;
import de.braretix.drive.rest.models.File;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.Item;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public interface DocumentFrontendService {

    /**
     * Visitor over list entries whose two visit overloads narrow the return type, so a file
     * version yields a File and a folder version yields a Folder.
     */
    public interface CreateDocumentVisitor extends DocumentListEntryBO.Visitor<DocumentListEntry> {

        /**
         * The file conversion as a Guava Function, so it can be handed to collection transforms.
         */
        public Function<FileVersionBO, File> toFile();

        public Function<FolderVersionBO, Folder> toFolder();

        @Override
        public File visit(final FileVersionBO fileVersion);

        @Override
        public Folder visit(final FolderVersionBO folderVersion);

    }

    public DocumentList convertDocumentList(
        final DocumentListBO documentList,
        final AuthorizationContext authCtx);

    public Item getItem(final ItemId id, final AuthorizationContext authCtx);

    /**
     * Writes the folder as a zip directly into the servlet response, and reports write failures as
     * IOException.
     */
    public void downloadFolderAsZip(final HttpServletResponse response, final DocumentVersionId documentVersionId,
        final FolderVersionBO folder, final TenantId tenantId) throws IOException;

    /**
     * Builds a visitor from a sequence of parent versions; the overload below takes one direct
     * parent plus a root document id that may be null.
     */
    public CreateDocumentVisitor documentCreator(
        final Iterable<? extends DocumentVersionBO> src,
        final AuthorizationContext authCtx);

    public CreateDocumentVisitor documentCreator(
        final DocumentVersionBO directParent,
        final AuthorizationContext authCtx,
        final @Nullable DocumentId rootParent);

    /**
     * Throws an exception if the user has no (read) access to the document.
     *
     * If this method does not throw, the user has access.
     */
    public void checkRead(
        final AuthorizationContext authCtx,
        final DocumentVersionId id)
        throws PermissionDeniedException, BadRequestException, UnknownResourceBusinessException;

    /**
     * Overload for any id type; the id may be null.
     */
    public void checkRead(
        final AuthorizationContext authCtx,
        final @Nullable AbstractId<?> id)
        throws PermissionDeniedException, BadRequestException, UnknownResourceBusinessException;

    public void checkReadWrite(final AuthorizationContext authCtx, final Set<? extends AbstractId<?>> ids,
        final Set<? extends AbstractId> otherIds);
}
