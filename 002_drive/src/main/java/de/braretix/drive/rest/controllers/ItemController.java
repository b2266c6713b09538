/*
 * Answers item metadata requests: after a read check on the item, it asks
 * ChangeModificationService for the newest change of that item for the requesting person. The id
 * of that change is used directly as the id of the root folder version. That folder version is
 * loaded, must exist and be marked as root, and is then converted into the frontend Folder model
 * by a visitor from DocumentFrontendService before being returned along with the item id.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.ItemInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The item controller which loads metadata
 */
@RestController
@RequestMapping(value = "/api", produces = "application/json")
public class ItemController {

    /**
     * The three collaborators are kept package-private and are set only by the constructor.
     */
    final DocumentFrontendService _documentFrontendService;

    final ChangeModificationService _changeModificationService;

    final FolderService _folderService;

    /**
     * Creates a new {@link ItemController}
     * 
     * @param documentFrontendService
     *            The {@link DocumentFrontendService} to use
     * @param changeModificationService
     *            The {@link ChangeModificationService} to use
     * @param folderService
     *            The {@link FolderService} to use
     */
    @Autowired
    public ItemController(final DocumentFrontendService documentFrontendService, final ChangeModificationService changeModificationService,
            final FolderService folderService) {
        _documentFrontendService = documentFrontendService;
        _changeModificationService = changeModificationService;
        _folderService = folderService;
    }

    /**
     * Returns information about the requested item
     * 
     * @param authCtx
     *            The {@link AuthorizationContext}
     * @param itemId
     *            The id of the selected item
     * @return The item info
     */
    @RequestMapping(value = "/item/{itemId}", method = RequestMethod.GET)
    public ItemInfo getInfo(final AuthorizationContext authCtx, @PathVariable final ItemId itemId) {
        // The read check on the item comes before any change lookup or folder loading for it.
        _documentFrontendService.checkRead(authCtx, (AbstractId) itemId);
        // The change is resolved for the calling person, and its id is taken as the root folder
        // version id.
        final DocumentVersionId rootFolderVersionId = _changeModificationService.getOrCreateNewestChange(itemId, authCtx.getPersonId())
                .getId();
        // The batch lookup is used with a single id; the map yields null when no folder version
        // exists for that id.
        final FolderVersionBO rootFolderVersionBo = _folderService.getFolderVersionsByIds(ImmutableSet.of(rootFolderVersionId))
                .get(rootFolderVersionId);
        // A missing folder version is reported to the client as an unknown resource for the item.
        if (rootFolderVersionBo == null) {
            throw new UnknownResourceException("missing folder for item " + itemId);
        }
        // A folder that exists but is not flagged as root is raised as an IllegalStateException, a
        // server-side error rather than a not-found answer.
        if (!rootFolderVersionBo.isRoot()) {
            throw new IllegalStateException(
                    "found a root folder which is not marked as root, this is possibly a database problem!");
        }
        // The visitor built for this folder version and caller converts it into the frontend
        // Folder model.
        final Folder rootFolder = _documentFrontendService.documentCreator(rootFolderVersionBo, authCtx, null).visit(rootFolderVersionBo);
        return new ItemInfo(itemId, rootFolder);
    }

}
