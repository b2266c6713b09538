/*
 * Checks the public link DAO against the database that PersistenceTest provides. The test gives
 * two files links under one tenant. One link expires in an hour and has a password. The other has
 * already expired and has none. The lookups, the update and the tenant-wide delete then run in
 * that order, and each later assertion relies on the rows the earlier steps left.
 */
package de.braretix.drive.persistence.publiclinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.publiclinks.model.PublicLinkBO;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.PersistenceTest;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PublicLinkDAOTest extends PersistenceTest {

	@Autowired
	private PublicLinkDAO _publicLinkDAO;

	@Test
	void createsUpdatesAndExpiresLinks() {
		final TenantId tenant = TenantId.random();
		final DocumentId file = _fileDAO.createNewFile();
		final DocumentId otherFile = _fileDAO.createNewFile();
		final String link = _publicLinkDAO.createPublicLink(OWNER, file, tenant, NOW.plusSeconds(3600), "encoded");
		// Expiring one second before NOW makes this link expired from the start, and the null
		// password leaves it unprotected.
		final String expired = _publicLinkDAO.createPublicLink(OWNER, otherFile, tenant, NOW.minusSeconds(1), null);

		final PublicLinkBO stored = _publicLinkDAO.getPublicLink(link);
		assertEquals(file, stored.getDocumentId());
		assertEquals(tenant, stored.getTenantId());
		assertEquals(OWNER, stored.getCreator());
		assertEquals(NOW.plusSeconds(3600), stored.getExpirationDate());
		// Protection follows from the non-null password given at creation, "encoded".
		assertTrue(stored.isPasswordProtected());
		// An expired link is not returned by the plain lookup. It is still returned by
		// getPublicLinksIncludingExpired two lines down, and it does not count for hasLinks.
		assertNull(_publicLinkDAO.getPublicLink(expired));
		assertEquals(Set.of(file), _publicLinkDAO.hasLinks(Set.of(file, otherFile)));
		assertEquals(List.of(expired), _publicLinkDAO.getPublicLinksIncludingExpired(Set.of(otherFile)));

		// The update passes a null password, and the assertion below shows the stored "encoded"
		// value survives while the expiry moves to two hours.
		_publicLinkDAO.updateLink(file, link, NOW.plusSeconds(7200), null);
		assertEquals(NOW.plusSeconds(7200), _publicLinkDAO.getPublicLinks(file).get(0).getExpirationDate());
		assertEquals("encoded", _publicLinkDAO.getPublicLinks(file).get(0).getPassword());

		// Deleting by tenant removes both links, expired or not, so the including-expired query
		// comes back empty.
		_publicLinkDAO.deleteAllForTenant(tenant);
		assertTrue(_publicLinkDAO.getPublicLinksIncludingExpired(Set.of(file, otherFile)).isEmpty());
	}
}
