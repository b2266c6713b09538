/*
 * Creates, updates and deletes public links on a random document id through the Spring service,
 * checking expiry and password handling. Each call gets a fresh authorization context for a fixed
 * person in a new random tenant. Expiries are truncated to milliseconds so the values read back
 * compare equal.
 */
package de.braretix.drive.business.publiclinks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Public links of a file: expiry and password. */
class PublicLinkServiceTest extends DriveServerTest {

    @Autowired
    private PublicLinkService _links;
    @Autowired
    private AuthorizationContextProvider _contexts;

    private final DocumentId _file = new DocumentId(UUID.randomUUID());
    /**
     * One day ahead, so it is never refused as an expiry in the past.
     */
    private final Instant _tomorrow = Instant.now().plus(Duration.ofDays(1)).truncatedTo(ChronoUnit.MILLIS);

    private AuthorizationContext context() {
        return _contexts.forPersonWithTenant(new PersonId(42), new TenantId(UUID.randomUUID()));
    }

    @Test
    void linkWithPasswordAndExpiry() {
        final PublicLinkBO link = _links.createPublicLink(context(), _file, _tomorrow, "secret");
        assertThat(link.getExpirationDate()).isEqualTo(_tomorrow);
        assertThat(link.isPasswordProtected()).isTrue();
        // The stored password is not the plain text, and passwordMatches checks plain input
        // against the stored value.
        assertThat(link.getPassword()).isNotEqualTo("secret");
        assertThat(_links.passwordMatches("secret", link.getPassword())).isTrue();
        assertThat(_links.passwordMatches("guess", link.getPassword())).isFalse();
        // Only this link is listed, because the document id is new for each test instance.
        assertThat(_links.getLinks(_file)).extracting(PublicLinkBO::getId).containsExactly(link.getId());

        final Instant later = _tomorrow.plus(Duration.ofDays(1));
        // An empty password on update turns protection off, and the new expiry replaces the old
        // one.
        _links.updateLink(_file, link.getId(), later, "");
        final PublicLinkBO updated = _links.getLink(link.getId());
        assertThat(updated.getExpirationDate()).isEqualTo(later);
        assertThat(updated.isPasswordProtected()).isFalse();

        _links.deleteLink(_file, link.getId());
        // getLink returns null once the link is deleted.
        assertThat(_links.getLink(link.getId())).isNull();
    }

    @Test
    void expiryInThePastIsRefused() {
        final Instant yesterday = Instant.now().minus(Duration.ofDays(1));
        // An expiry in the past is refused on create with IllegalArgumentException.
        assertThatThrownBy(() -> _links.createPublicLink(context(), _file, yesterday))
                .isInstanceOf(IllegalArgumentException.class);
        // The create call without a password argument leaves the link unprotected.
        final PublicLinkBO link = _links.createPublicLink(context(), _file, _tomorrow);
        assertThat(link.isPasswordProtected()).isFalse();
        // Update also refuses a past expiry, here with a null password.
        assertThatThrownBy(() -> _links.updateLink(_file, link.getId(), yesterday, null))
                .isInstanceOf(IllegalArgumentException.class);
    }
}
