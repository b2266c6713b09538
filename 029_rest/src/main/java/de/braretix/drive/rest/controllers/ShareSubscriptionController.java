/*
 * Serves the calling person's share subscriptions under /api/shares/subscriptions, letting them
 * list, subscribe to and unsubscribe from shares. Listing asks SharesService for the subscribed
 * share items of the person id in the authorization context, then hands them to
 * SharesFrontendService to turn them into Share response models. Subscribe and unsubscribe first
 * run a DOCUMENT_READ check on the share id through the authorization context. Only then do they
 * delegate the change to SharesService with that same person id. The person id always comes from
 * the authorization context and never from the request path.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemBO;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.model.AbstractId;
import de.braretix.drive.rest.models.Share;
import de.braretix.drive.rest.share.SharesFrontendService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@Api("Share Subscriptions")
@ParametersAreNonnullByDefault
@RestController
@RequestMapping(value = "/api/shares/subscriptions", produces = "application/json")
public class ShareSubscriptionController
{
  private final SharesService _sharesService;

  private final SharesFrontendService _sharesFrontendService;

  @Autowired
  public ShareSubscriptionController(SharesService sharesService,
      SharesFrontendService sharesFrontendService)
  {
    _sharesService = sharesService;
    _sharesFrontendService = sharesFrontendService;
  }

  @ApiOperation("Get a list of shares the user is subscribed to.")
  @RequestMapping(value = "/", method = RequestMethod.GET)
  @Nonnull
  public ImmutableList<Share> get(@ApiIgnore AuthorizationContext authCtx)
  {
    // No permission check is made here, because the lookup is scoped to the caller's own person
    // id.
    final ImmutableSet<ItemBO> items = _sharesService
        .getSubscribedShares(authCtx.getPersonId());
    // The converted list keeps whatever order the frontend service builds from the set.
    return _sharesFrontendService.convertShareBOs(items);
  }

  @ApiOperation("Subscribe the user to a share.")
  @RequestMapping(value = "/{shareId}/subscribe", method = RequestMethod.POST)
  public void subscribeToShare(@ApiIgnore AuthorizationContext authCtx,
      @PathVariable ItemId shareId)
  {
    // The cast passes the share id to check as the general AbstractId type, and the read check
    // runs before any subscription state changes.
    authCtx.check((AbstractId) shareId, StaticAction.DOCUMENT_READ);

    _sharesService.subscribeShare(shareId, authCtx.getPersonId());
  }

  @ApiOperation("Unsubscribe the user from a share.")
  @RequestMapping(value = "/{shareId}/unsubscribe", method = RequestMethod.POST)
  public void unsubscribeFromShare(@ApiIgnore AuthorizationContext authCtx,
      @PathVariable ItemId shareId)
  {
    // Read permission on the share is required even to leave it, the same rule as subscribing.
    authCtx.check((AbstractId) shareId, StaticAction.DOCUMENT_READ);

    _sharesService.unsubscribeShare(shareId, authCtx.getPersonId());
  }
}
