/*
 * Serves the current user's share subscriptions as JSON. One read endpoint lists the shares the
 * user is subscribed to, and two POST endpoints add or remove a subscription for a single share.
 * Listing fetches business objects from SharesService and hands them to SharesFrontendService,
 * which converts them into REST models. The two changing endpoints first run a read check on the
 * share through the authorization context, then pass the share id and the caller's person id to
 * SharesService.
 */
package de.braretix.drive.rest.controllers;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.rest.models.Share;
import de.braretix.drive.rest.share.SharesFrontendService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/shares/subscriptions", produces = APPLICATION_JSON_VALUE)
@Schema(description = "Share Subscriptions")
@ParametersAreNonnullByDefault
@RestController
public class ShareSubscriptionController {

    /**
     * Business service that reads and changes subscriptions; the frontend service beside it only
     * converts results into response models.
     */
    private final SharesService _sharesService;
    private final SharesFrontendService _sharesFrontendService;

    @Autowired
    public ShareSubscriptionController(final SharesService sharesService,
                                       final SharesFrontendService sharesFrontendService) {
        _sharesService = sharesService;
        _sharesFrontendService = sharesFrontendService;
    }

    @Operation(description = "Get a list of shares the user is subscribed to.")
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @Nonnull
    public ImmutableList<Share> get(final AuthorizationContext authCtx) {
        // There is no explicit permission check here, so the returned set depends only on what the
        // service yields for this context.
        ImmutableSet<ItemBO> items = _sharesService.getSubscribedShares(authCtx);
        return _sharesFrontendService.convertShareBOs(items);
    }

    @Operation(description = "Subscribe the user to a share.")
    @RequestMapping(value = "/{shareId}/subscribe", method = POST)
    public void subscribeToShare(final AuthorizationContext authCtx, @PathVariable ItemId shareId) {
        // Subscribing needs only read permission on the share, and this check runs before the
        // service is asked to record the subscription.
        authCtx.check(shareId, StaticAction.DOCUMENT_READ);
        _sharesService.subscribeShare(shareId, authCtx.getPersonId());
    }

    @Operation(description = "Unsubscribe the user from a share.")
    @RequestMapping(value = "/{shareId}/unsubscribe", method = POST)
    public void unsubscribeFromShare(final AuthorizationContext authCtx, @PathVariable ItemId shareId) {
        // Unsubscribing uses the same read check as subscribing, and it runs before the service is
        // asked to remove the subscription.
        authCtx.check(shareId, StaticAction.DOCUMENT_READ);
        _sharesService.unsubscribeShare(shareId, authCtx.getPersonId());
    }

}
