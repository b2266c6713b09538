/*
 * Exposes GET /api/item/{itemId}, which resolves an item to the root folder version of its newest
 * change and returns that folder converted for the caller. The read check produces the published
 * filter, which is passed into the change lookup so the chosen change matches what the caller may
 * see. The change id is then used as a folder version id, and the loaded folder must exist and be
 * flagged as root before it is converted through the document frontend's visitor.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.change.ChangeModificationService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.folder.model.FolderVersionBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.models.Folder;
import de.braretix.drive.rest.models.ItemInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api", produces = "application/json")
@Schema(description = "Items")
@ParametersAreNonnullByDefault
public class ItemController {

    final DocumentFrontendService _documentFrontendService;
    final ChangeModificationService _changeModificationService;
    final FolderService _folderService;

    @Autowired
    public ItemController(final DocumentFrontendService documentFrontendService,
        final ChangeModificationService changeModificationService,
        final FolderService folderService) {
        _documentFrontendService = documentFrontendService;
        _changeModificationService = changeModificationService;
        _folderService = folderService;
    }


    @Operation(description = "Returns info about the given item identified by its itemId.")
    @RequestMapping(value = "/item/{itemId}", method = RequestMethod.GET)
    @Nonnull
    public ItemInfo getInfo(final AuthorizationContext authCtx, @PathVariable final ItemId itemId) {
        PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, (AbstractId) itemId);
        // The id of the newest change, which the getOrCreate call may first have to create, serves
        // directly as the id of the item's root folder version.
        DocumentVersionId rootFolderVersionId =
            _changeModificationService.getOrCreateNewestChange(itemId, authCtx.getPersonId(), publishedFilter, null)
                .getId();
        FolderVersionBO rootFolderVersionBo =
            _folderService.getFolderVersionsByIds(ImmutableSet.of(rootFolderVersionId))
                .get(rootFolderVersionId);

        // The folder service returns no entry when no folder version has that id, which is
        // reported as an unknown resource.
        if (rootFolderVersionBo == null) {
            throw new UnknownResourceException("missing folder for item " + itemId);
        }

        // A folder that exists but is not flagged as root points to inconsistent stored data, so
        // it raises IllegalStateException instead of a not-found error.
        if (!rootFolderVersionBo.isRoot()) {
            throw new IllegalStateException("found a root folder which is not marked as root, this is possibly a " +
                "database problem!");
        }

        // The creator is built for the caller's authorization context, and visiting the root
        // folder version converts it into the Folder model returned with the item id.
        Folder rootFolder = _documentFrontendService.documentCreator(rootFolderVersionBo, authCtx, null)
            .visit(rootFolderVersionBo);
        return new ItemInfo(itemId, rootFolder);
    }

}
