/*
 * Exposes two POST endpoints that subscribe or unsubscribe the calling user to a share. Each first
 * checks DOCUMENT_READ on the share, then passes the share id and the caller's own person id to
 * SharesService. Callers can therefore only change their own subscription, never someone else's.
 */
package de.braretix.drive.rest.controllers;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.shares.SharesService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping(value = "/api/shares/subscriptions", produces = MediaType.APPLICATION_JSON_VALUE)
@Schema(description = "Share Subscriptions")
@RestController
public class ShareSubscriptionController
{
	private final SharesService _sharesService;

	@Autowired
	public ShareSubscriptionController(final SharesService sharesService)
	{
		_sharesService = sharesService;
	}

	@Operation(description = "Subscribe the user to a share.")
	@RequestMapping(value = "/{shareId}/subscribe", method = RequestMethod.POST)
	public void subscribeToShare(final AuthorizationContext authCtx, @PathVariable final ItemId shareId)
	{
		// Read access is the permission checked here, not SHARE_MANAGE. The subscription change
		// only affects the caller's own person id.
		authCtx.check(shareId, StaticAction.DOCUMENT_READ);

		_sharesService.subscribeShare(shareId, authCtx.getPersonId());
	}

	@Operation(description = "Unsubscribe the user from a share.")
	@RequestMapping(value = "/{shareId}/unsubscribe", method = RequestMethod.POST)
	public void unsubscribeFromShare(final AuthorizationContext authCtx, @PathVariable final ItemId shareId)
	{
		authCtx.check(shareId, StaticAction.DOCUMENT_READ);

		// Mirrors subscribeToShare: same DOCUMENT_READ check, then the service removes the
		// caller's subscription.
		_sharesService.unsubscribeShare(shareId, authCtx.getPersonId());
	}
}
