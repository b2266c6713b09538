/*
 * Creates two public links to the same document and tenant, one that expired an hour ago and one
 * that expires in a day, runs the cleaner and lists that document's links. Expiry is the only
 * difference between the two links.
 */
package de.braretix.drive.batch.publiclinks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.publiclinks.PublicLinkDAO;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The public link cleanup job removes the expired links and keeps the valid ones. */
class ExpiredPublicLinkCleanerTest extends DriveServerTest {

  @Autowired
  private ExpiredPublicLinkCleaner _cleaner;
  @Autowired
  private PublicLinkDAO _links;

  @Test
  void expiredLinksAreDeletedAndValidOnesKept() {
    final DocumentId file = new DocumentId(UUID.randomUUID());
    final TenantId tenant = new TenantId(UUID.randomUUID());
    // The return value is dropped; only the valid link's string is needed for the comparison.
    _links.createPublicLink(new PersonId(42), file, tenant, Instant.now().minus(Duration.ofHours(1)), null);
    final String valid = _links.createPublicLink(new PersonId(42), file, tenant, Instant.now().plus(Duration.ofDays(1)),
        null);

    // The cleaner's method is named deleteTempFiles, and here it removes public links.
    _cleaner.deleteTempFiles();

    // The listing includes expired links, so an expired link that was not removed would show up
    // here too.
    assertEquals(List.of(valid), _links.getPublicLinksIncludingExpired(Set.of(file)));
  }
}
