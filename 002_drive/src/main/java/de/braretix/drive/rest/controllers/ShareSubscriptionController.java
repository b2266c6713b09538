/*
 * Lets the caller subscribe to or unsubscribe from a share under /api/shares/subscriptions. Both
 * handlers first check DOCUMENT_READ on the share through the context, then pass the share id and
 * the caller's person id to SharesService.
 */
package de.braretix.drive.rest.controllers;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/shares/subscriptions", produces = "application/json")
@RestController
public class ShareSubscriptionController {

  private final SharesService _sharesService;

  @Autowired
  public ShareSubscriptionController(final SharesService sharesService) {
    _sharesService = sharesService;
  }

  /**
   * Read access is enough to subscribe, so MANAGE is not needed. The subscribed person is always
   * the caller, never one taken from the request.
   */
  @RequestMapping(value = "/{shareId}/subscribe", method = RequestMethod.POST)
  public void subscribeToShare(final AuthorizationContext authCtx,
                           @PathVariable final ItemId shareId) {
    authCtx.check(shareId, StaticAction.DOCUMENT_READ);
    _sharesService.subscribeShare(shareId, authCtx.getPersonId());
  }

  /**
   * Uses the same DOCUMENT_READ check as subscribing, so a caller who has lost read access can no
   * longer unsubscribe through this endpoint.
   */
  @RequestMapping(value = "/{shareId}/unsubscribe", method = RequestMethod.POST)
  public void unsubscribeFromShare(final AuthorizationContext authCtx,
                               @PathVariable final ItemId shareId) {
    authCtx.check(shareId, StaticAction.DOCUMENT_READ);
    _sharesService.unsubscribeShare(shareId, authCtx.getPersonId());
  }
}
