/*
 * Manages public share links for documents, with the DAO doing the storage. The service enforces
 * an expiration window, hashes link passwords with PBKDF2 before storing them, and records
 * tracking events when a link's expiration or password changes. createPublicLink validates the
 * date, inserts the link and then reads it back through getLink. updateLink loads the existing
 * link first, so it can compare expiration dates and fail on an unknown id. passwordMatches checks
 * a plain password against a stored key produced by the same encoder.
 */
package de.braretix.drive.business.publiclinks;

import static de.braretix.drive.business.track.TrackingService.TrackingAction.EXPIRATION_DATE_CHANGED;
import static de.braretix.drive.business.track.TrackingService.TrackingAction.PASSWORD_REMOVED;
import static de.braretix.drive.business.track.TrackingService.TrackingAction.PASSWORD_SET;
import static de.braretix.drive.business.track.TrackingService.TrackingType.DRIVE_PUBLIC_LINKS;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.exception.ResourceUnavailableException;
import de.braretix.drive.business.track.TrackingService;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.persistence.publiclinks.PublicLinkDAO;
import de.braretix.toolbox.clock.Clock;

import java.util.Objects;
import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class PublicLinkServiceImpl implements PublicLinkService {

    /**
     * Parameter name under which the link id is attached to every tracking event this service
     * sends.
     */
    private static final String LINK_ID_TRACKING_PARAM_KEY = "linkID";

    private final PublicLinkDAO _dao;

    /**
     * updateLink encodes with this instance and passwordMatches verifies with it, so hashing and
     * checking always use identical encoder settings.
     */
    private final PasswordEncoder _passwordEncoder = new Pbkdf2PasswordEncoder();

    private final TrackingService _trackingService;

    private final Clock _clock;

    @Autowired
    public PublicLinkServiceImpl(PublicLinkDAO dao, TrackingService trackingService, Clock clock) {
        _dao = dao;
        _trackingService = trackingService;
        _clock = clock;
    }

    private void checkExpirationDate(DateTime expires) {
        // Moves the time of day of now to its last millisecond, then adds four months. When called
        // mid-morning, the limit is the last millisecond of the same calendar day four months
        // later, so the whole final day is allowed.
        DateTime endOfDayIn4Months = _clock.now().millisOfDay().withMaximumValue().plusMonths(4);
        // Rejects any instant already in the past as well as anything after that limit, using one
        // message for both cases.
        if (expires.isBeforeNow() || expires.isAfter(endOfDayIn4Months)) {
            throw new IllegalArgumentException("The given expiration date exceeds the maximum allowed range.");
        }
    }

    @Override
    public PublicLinkBO createPublicLink(PersonId personId, DocumentId fileId, DateTime expires) {
        // Validates before the insert, so an out-of-range date never creates a row.
        checkExpirationDate(expires);
        String linkID = _dao.createPublicLink(personId, fileId, expires);

        // Reads the link back by the id the DAO generated, so the caller receives the stored state
        // rather than the input values.
        PublicLinkBO newLink = getLink(linkID);

        if (newLink == null) {
            throw new RuntimeException("Couldn't retrieve the newly generated link. This should never have happened. Investigate!");
        }

        return newLink;
    }

    @Override
    public PublicLinkBO getLink(String linkID) {
        return _dao.getPublicLink(linkID);
    }

    @Override
    public ImmutableList<PublicLinkBO> getLinks(DocumentId fileId) {
        return _dao.getPublicLinks(fileId);
    }

    @Override
    public ImmutableSet<DocumentId> hasLinks(Set<DocumentId> documentsToCheck) {
        return _dao.hasLinks(documentsToCheck);
    }

    @Override
    public void deleteLink(DocumentId fileID, String linkID) {
        _dao.deleteLink(fileID, linkID);
    }

    @Override
    public void updateLink(DocumentId fileID, String linkID, DateTime expirationDate, String password) {
        PublicLinkBO oldLink = getLink(linkID);
        // Stops with the missing id in the message before any validation, tracking or write
        // happens.
        ResourceUnavailableException.checkNotNull(oldLink, "The public link with id " + linkID + " was not found.");

        // A null expiration date skips both validation and tracking. An unchanged date is not
        // re-validated either, so a link whose stored date has already passed can still be updated
        // if it keeps that date.
        if (expirationDate != null && !Objects.equals(oldLink.getExpirationDate(), expirationDate)) {
            checkExpirationDate(expirationDate);
            _trackingService.track(EXPIRATION_DATE_CHANGED, DRIVE_PUBLIC_LINKS, LINK_ID_TRACKING_PARAM_KEY, linkID);
        }

        // The password has three cases: null sends no tracking event and is handed to the DAO as
        // null, an empty string is stored as empty and tracked as a removal, and anything else is
        // hashed and tracked as set.
        String newPassword;
        if (password == null) {
            newPassword = null;
        } else if (password.isEmpty()) {
            newPassword = "";
            _trackingService.track(PASSWORD_REMOVED, DRIVE_PUBLIC_LINKS, LINK_ID_TRACKING_PARAM_KEY, linkID);
        } else {
            newPassword = _passwordEncoder.encode(password);
            _trackingService.track(PASSWORD_SET, DRIVE_PUBLIC_LINKS, LINK_ID_TRACKING_PARAM_KEY, linkID);
        }

        // The tracking calls above run before this write, so their events are recorded even if the
        // write throws.
        _dao.updateLink(fileID, linkID, expirationDate, newPassword);
    }

    @Override
    public boolean passwordMatches(String password, String derivedKey) {
        // derivedKey is expected to be a value produced by the encode call in updateLink.
        return _passwordEncoder.matches(password, derivedKey);
    }
}
