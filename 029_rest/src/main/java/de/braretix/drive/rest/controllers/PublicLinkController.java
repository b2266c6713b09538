/*
 * Serves public share links for files. The authenticated /api/documents/file/{fileId}/publicLink
 * endpoints create, list, update and delete links. The anonymous /s/{linkID} endpoints stream the
 * current published version of the linked file, or render a password-entry or not-found page. Each
 * endpoint calls checkIfPublicLinksAreEnabled. Link business objects become API models through one
 * batch converter, which resolves creators in a single person lookup. Link URLs are built from a
 * system domain prefix that is read from a ZooKeeper node cache; that cache is opened in the
 * constructor and also feeds the not-found page.
 */
package de.braretix.drive.rest.controllers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteSource;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.common.FeatureToggleProvider;
import de.braretix.drive.business.common.ZookeeperUtil;
import de.braretix.drive.business.document.DocumentVersionCountService;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.business.file.FileService;
import de.braretix.drive.business.folder.FolderService;
import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.business.publiclinks.PublicLinkService;
import de.braretix.drive.business.track.TrackingService;
import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.rest.document.DocumentFrontendService;
import de.braretix.drive.rest.exceptions.NotPublishedDocumentException;
import de.braretix.drive.rest.exceptions.UnknownResourceException;
import de.braretix.drive.rest.models.PublicLink;
import de.braretix.drive.rest.models.PublicLinkUpdate;
import de.braretix.drive.rest.util.PersonUtil;
import de.braretix.toolbox.clock.Clock;
import de.braretix.toolbox.http.ContentDispositionUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.servlet.http.HttpServletResponse;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Spring REST controller whose request mappings are absolute paths, because the class carries no
 * class-level mapping.
 */
@RestController
@Api("Public link sharing")
@ParametersAreNonnullByDefault
public class PublicLinkController {

    /**
     * Parameter key sent with every tracking event, paired with the link ID from the request path.
     */
    private static final String LINK_ID_TRACKING_PARAM_KEY = "linkID";

    /**
     * Model attribute name under which the password-entry and not-found views receive their
     * user-facing message.
     */
    private static final String MAV_MESSAGE = "message";

    private static final String PUBLIC_LINKS_DISABLED_MSG = "Public links are disabled";
    private static final String FILE_NOT_FOUND_MSG = "Requested file was not found";
    private static final String NOT_PUBLISHED_MSG = "A published version of this file does not exist.";

    /**
     * ZooKeeper node path holding the domain prefix that linkIdToURL places in front of every link
     * path.
     */
    private static final String SYSTEM_DOMAIN_PREFIX_PATH = "/just/url/systemDomainPrefix";

    private final FeatureToggleProvider _featureToggleProvider;
    private final FileService _fileService;
    private final FolderService _folderService;
    private final PublicLinkService _publicLinkService;
    private final PersonService _personService;
    private final DocumentFrontendService _documentFrontendService;
    private final Clock _clock;
    private final TrackingService _trackingService;
    private final DocumentVersionCountService _documentVersionCountService;

    /**
     * Package-visible and non-final so tests can swap it; it is created once in the constructor
     * and only read afterwards.
     */
    @VisibleForTesting
    NodeCache _systemDomainPrefixCache;

    @Autowired
    public PublicLinkController(
        final TrackingService trackingService,
        final CuratorFramework zookeeperClient,
        final FeatureToggleProvider featureToggleProvider,
        final FileService fileService,
        final FolderService folderService,
        final PublicLinkService publicLinkService,
        final PersonService personService,
        final DocumentFrontendService documentFrontendService,
        final Clock clock,
        final DocumentVersionCountService documentVersionCountService) {
        _documentFrontendService = documentFrontendService;
        // The node cache is created during construction, so the domain prefix lookups in
        // linkIdToURL and getLink never open a new ZooKeeper watch per request.
        _systemDomainPrefixCache = ZookeeperUtil.createNodeCache(zookeeperClient, SYSTEM_DOMAIN_PREFIX_PATH);
        _featureToggleProvider = featureToggleProvider;
        _fileService = fileService;
        _folderService = folderService;
        _publicLinkService = publicLinkService;
        _personService = personService;
        _clock = clock;
        _trackingService = trackingService;
        _documentVersionCountService = documentVersionCountService;
    }

    /**
     * Creates a new Public Link for a given document.
     *
     * @param authCtx Authorization context.
     * @param fileId Unique ID of the file.
     *
     * @return A new Public Link
     */
    @RequestMapping(value = "/api/documents/file/{fileId}/publicLink",
        method = RequestMethod.POST,
        produces = MediaType.APPLICATION_JSON_VALUE)
    @Nonnull
    public PublicLink createPublicLink(
        @ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentId fileId) {
        checkIfPublicLinksAreEnabled();
        PublishedFilter publishedFilter = _documentFrontendService.checkRead(authCtx, fileId);
        // When the read check reports PUBLISHED_OR_PRIVATE, the link is created only if a
        // published version exists; this matters because the anonymous download path serves only
        // ONLY_PUBLISHED versions. Any other filter result skips this check.
        if (publishedFilter == PublishedFilter.PUBLISHED_OR_PRIVATE) {
            FileVersionBO publicFile = _fileService.getLastFileVersion(fileId, PublishedFilter.ONLY_PUBLISHED);
            if (publicFile == null) {
                throw new NotPublishedDocumentException(NOT_PUBLISHED_MSG);
            }
        }

        // Expiry is one month ahead, then pushed to the last millisecond of that day. For example,
        // a link made at 10:15 expires at 23:59:59.999 on the same day-of-month one month later.
        // Joda's plusMonths clamps a day 31 to the last day of a shorter month.
        DateTime expires = _clock.now().plusMonths(1).millisOfDay().withMaximumValue();
        PublicLinkBO link = _publicLinkService.createPublicLink(
            authCtx.getPersonId(),
            fileId,
            expires
        );
        // The new link goes through the same conversion as listed links, so its URL and creator
        // are filled in the same way.
        return convertSingleBONullSafe(link);
    }

    @Nonnull
    private String linkIdToURL(final String linkId) {
        // The prefix comes from the cached ZooKeeper node, and orNull turns an absent value into
        // null. A prefix P and link ID abc give P/drive/s/abc.
        String urlPrefix = ZookeeperUtil.getStringFromNodeCache(SYSTEM_DOMAIN_PREFIX_PATH, _systemDomainPrefixCache).orNull();
        return urlPrefix + "/drive/s/" + linkId;
    }

    /**
     * Delivers all public links for a given file ID.
     *
     * @param authCtx Authorization context.
     * @param fileId The unique file ID this link leads to.
     *
     * @return A list of public links.
     */
    @RequestMapping(value = "/api/documents/file/{fileId}/publicLink",
        method = RequestMethod.GET,
        produces = MediaType.APPLICATION_JSON_VALUE)
    @Nonnull
    public List<PublicLink> getAllLinks(
        @ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentId fileId) {
        checkIfPublicLinksAreEnabled();
        // A caller without read permission gets an empty list instead of an error, so that case
        // looks the same as a file that has no links.
        if (!authCtx.may(fileId, StaticAction.DOCUMENT_READ)) {
            return ImmutableList.of();
        }
        ImmutableList<PublicLinkBO> linkBOs = _publicLinkService.getLinks(fileId);
        return convertBOsToAPIModels(linkBOs);
    }

    @Nonnull
    private ImmutableList<PublicLink> convertBOsToAPIModels(final ImmutableList<PublicLinkBO> linkBOs) {
        // All distinct creator IDs are fetched in one call; the ImmutableSet collapses duplicates,
        // so ten links by the same person need a single lookup entry.
        ImmutableMap<PersonId, PersonBO> creators = _personService.getPersonsByIds(linkBOs.stream()
                .map(PublicLinkBO::getCreator)
                .collect(ImmutableSet.toImmutableSet()));
        // Links whose creator is missing from the returned map are dropped. The output list can
        // therefore be shorter than the input, but it keeps the input order.
        return linkBOs.stream()
                .filter(input -> creators.containsKey(input.getCreator()))
                .map(input -> new PublicLink(
                        input.getId(),
                        input.getDocumentId(),
                        input.getExpirationDate(),
                        PersonUtil.personFromBO(creators.get(input.getCreator())),
                        input.getCreationDate(),
                        linkIdToURL(input.getId())
                )).collect(ImmutableList.toImmutableList());
    }

    @Nonnull
    private PublicLink convertSingleBONullSafe(final PublicLinkBO link) {
        // A single link is wrapped in a one-element list so it goes through the same creator
        // lookup and URL building as the list endpoint.
        PublicLink publicLink = convertBOsToAPIModels(ImmutableList.of(link)).get(0);
        if (publicLink == null) {
            throw new RuntimeException("Could not convert link BO to API model.");
        }
        return publicLink;
    }

    /**
     * Delete the link.
     *
     * @param authCtx Authorization context.
     * @param fileID The unique file ID this link leads to.
     * @param linkID The unique link ID.
     */
    @RequestMapping(
            value = "/api/documents/file/{fileID}/publicLink/{linkID}",
            method = RequestMethod.DELETE)
    public void deleteLink(
            @ApiIgnore final AuthorizationContext authCtx,
            @PathVariable final DocumentId fileID,
            @PathVariable final String linkID) {
        checkIfPublicLinksAreEnabled();
        // Deleting needs only DOCUMENT_READ on the file. Unlike getAllLinks, which uses may() and
        // returns empty, this uses check to reject a caller without permission.
        authCtx.check(fileID, StaticAction.DOCUMENT_READ);
        _publicLinkService.deleteLink(fileID, linkID);
    }


    /**
     * Changes the public link password or expiration date.
     *
     * @param authCtx Authorization context.
     * @param fileID The unique file ID.
     * @param linkID The unique link ID.
     * @param updateModel The public link data.
     */
    @ApiOperation("Updates the expiration date or password of the public link.")
    @RequestMapping(
            value = "/api/documents/file/{fileID}/publicLink/{linkID}",
            method = RequestMethod.PATCH,
            produces = MediaType.APPLICATION_JSON_VALUE)
    @Nonnull
    public PublicLink updateLink(
        @ApiIgnore final AuthorizationContext authCtx,
        @PathVariable final DocumentId fileID,
        @PathVariable final String linkID,
        @RequestBody final PublicLinkUpdate updateModel) {
        checkIfPublicLinksAreEnabled();
        authCtx.check(fileID, StaticAction.DOCUMENT_READ);
        // Both fields from the request body are passed to the service, together with the file ID
        // that scopes the link.
        _publicLinkService.updateLink(fileID, linkID, updateModel.getExpirationDate(), updateModel.getPassword());
        // The link is read back after the update so the response shows the stored state. If the
        // link is missing, the endpoint answers with UnknownResourceException.
        PublicLinkBO link = _publicLinkService.getLink(linkID);
        if (link == null) {
            throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
        }
        return convertSingleBONullSafe(link);
    }

    /**
     * Returns the model to the password protected public link.
     *
     * @param response Response.
     * @param linkID Link ID.
     * @param password Password for accessing the link.
     * @return The model of the page to show, or null if the file was downloaded.
     */
    @RequestMapping(value = "/s/{linkID}",
        method = RequestMethod.POST)
    @CheckForNull
    public ModelAndView getProtectedLink(
        final HttpServletResponse response,
        @PathVariable final String linkID,
        @RequestParam(name = "password", required = true) final String password)
        throws IOException {
        // The form POST carries the password as a required parameter and follows the same flow as
        // the GET, including tracking and the download.
        return getLink(response, linkID, password);
    }

    /**
     * Returns the model to the public link.
     *
     * @param response Response.
     * @param linkID Link ID.
     * @param password Password for accessing the link.
     * @return The model of the password page (in case the link is password protected) or the not found page,
     * or null if the file was written to the response.
     */
    @RequestMapping(value = "/s/{linkID}",
        method = RequestMethod.GET)
    @CheckForNull
    public ModelAndView getLink(
        final HttpServletResponse response,
        @PathVariable final String linkID,
        @Nullable final String password) {
        // The attempt is recorded before the feature toggle check, so attempts are tracked even
        // while public links are disabled.
        _trackingService.track(TrackingService.TrackingAction.DOWNLOAD_ATTEMPT, TrackingService.TrackingType.DRIVE_PUBLIC_LINKS, LINK_ID_TRACKING_PARAM_KEY, linkID);
        checkIfPublicLinksAreEnabled();
        try {
            PublicLinkBO link = _publicLinkService.getLink(linkID);
            if (link == null) {
                throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
            }
            // The password is stored in encoded form; a supplied password is only compared through
            // passwordMatches, never by string equality.
            String encodedPassword = link.getPassword();
            // Because && binds tighter than ||, the download happens when the link has no
            // password, or when a non-empty password is supplied and matches. A null or empty
            // password never matches.
            if (encodedPassword == null
                || !Strings.isNullOrEmpty(password) && _publicLinkService.passwordMatches(password, encodedPassword)) {
                downloadFileVersion(response, linkID);
                _trackingService.track(TrackingService.TrackingAction.DOWNLOAD, TrackingService.TrackingType.DRIVE_PUBLIC_LINKS, LINK_ID_TRACKING_PARAM_KEY, linkID);
                // Returning null tells Spring MVC that no view should be rendered, because the
                // file body was already written to the response.
                return null;
            }
            ModelAndView mav = new ModelAndView("publiclink/passwordentry");
            // With no password supplied (a first visit), the entry page is shown without an error.
            // Only a non-empty wrong password adds the message and the WRONG_PASSWORD_SUPPLIED
            // event.
            if (!Strings.isNullOrEmpty(password)) {
                // add wrong password message
                mav.addObject(MAV_MESSAGE, "Wrong password");
                _trackingService.track(TrackingService.TrackingAction.WRONG_PASSWORD_SUPPLIED, TrackingService.TrackingType.DRIVE_PUBLIC_LINKS, LINK_ID_TRACKING_PARAM_KEY, linkID);
            }
            return mav;
        } catch (UnknownResourceException e) {
            _trackingService.track(TrackingService.TrackingAction.UNKNOWN_FILE_REQUESTED, TrackingService.TrackingType.DRIVE_PUBLIC_LINKS, LINK_ID_TRACKING_PARAM_KEY, linkID);
            // show usual file not found
            ModelAndView mav = new ModelAndView("publiclink/notfound");
            String urlPrefix = ZookeeperUtil.getStringFromNodeCache(SYSTEM_DOMAIN_PREFIX_PATH, _systemDomainPrefixCache).orNull();
            // If no domain prefix is cached, the page's platform link falls back to the site root
            // "/".
            mav.addObject("platformUrl", urlPrefix != null ? urlPrefix : "/");
            mav.addObject(MAV_MESSAGE, "We can't find what you're looking for");
            // The not-found view is rendered with HTTP 404 rather than the default 200.
            mav.setStatus(HttpStatus.NOT_FOUND);
            return mav;
        }
    }

    private void downloadFileVersion(
        final HttpServletResponse response,
        final String linkID) {
        // The link is looked up again by ID instead of reusing the caller's object, so this method
        // depends only on the link ID.
        PublicLinkBO link = _publicLinkService.getLink(linkID);
        if (link == null) {
            throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
        }
        DocumentId documentId = link.getDocumentId();
        // Only the current published version is resolved. A document with nothing published has no
        // map entry, so get returns null and leads to not-found.
        DocumentVersionId documentVersionId = _folderService.getCurrentVersionsOfDocuments(ImmutableSet.of(documentId), PublishedFilter.ONLY_PUBLISHED).get(documentId);
        if (documentVersionId == null) {
            throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
        } else {
            // The version ID is turned into file metadata; an empty result also leads to
            // not-found.
            FileVersionBO fileVersion = _fileService.getVersionsByIds(ImmutableSet.of(documentVersionId)).get(documentVersionId);
            if (fileVersion == null) {
                throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
            }
            ByteSource fileSource = _fileService.getFileByteSource(fileVersion);
            try {
                // Content type, length and the attachment disposition are set before the body is
                // copied, since headers can no longer change once the servlet output stream has
                // been committed.
                response.setContentType(fileVersion.getMimeType());
                response.setContentLengthLong(fileVersion.getFileSize());
                ContentDispositionUtil.setContentDispositionAttachment(response::setHeader, fileVersion.getName());
                fileSource.copyTo(response.getOutputStream());
                // The version's count is incremented only after copyTo has finished without an
                // IOException, so a download that fails partway is not counted.
                _documentVersionCountService.increment(ImmutableSet.of(fileVersion.getId()));
            } catch (IOException e) {
                // run into the same exception if the source does not exist.
                throw new UnknownResourceException(FILE_NOT_FOUND_MSG);
            }
        }
    }

    /**
     * This is the shared gate for every endpoint; when the toggle is off it throws
     * PermissionDeniedException before any lookup happens.
     */
    private void checkIfPublicLinksAreEnabled() {
        if (!_featureToggleProvider.isPublicLinksEnabled()) {
            throw new PermissionDeniedException(PUBLIC_LINKS_DISABLED_MSG);
        }
    }
}
