/*
 * Checks the person, person settings and user group DAOs, mainly that insertOrUpdate and
 * savePersonConfig overwrite an existing row when called a second time with the same id. Persons
 * are read back by id with all their fields. Settings fall back to PersonConfigBO.DEFAULT until
 * saved. User groups are checked for the all-users flag, the lookup of that group per tenant and
 * deletion.
 */
package de.braretix.drive.persistence.person;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.document.model.DocumentSortField;
import de.braretix.drive.common.model.SortDirection;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonConfigBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupBO;
import de.braretix.drive.common.usergroup.model.UserGroupId;
import de.braretix.drive.persistence.PersistenceTest;
import de.braretix.drive.persistence.usergroup.UserGroupCreateModel;
import de.braretix.drive.persistence.usergroup.UserGroupDAO;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class PersonAndUserGroupDAOTest extends PersistenceTest {

	@Autowired
	private PersonDAO _personDAO;
	@Autowired
	private PersonConfigDAO _personConfigDAO;
	@Autowired
	private UserGroupDAO _userGroupDAO;

	@Test
	void insertsAndUpdatesPersonsAndTheirSettings() {
		// A random id from UUID bits keeps the person apart from rows already in the database.
		final PersonId person = new PersonId(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
		final TenantId tenant = TenantId.random();
		_personDAO.insertOrUpdate(new PersonCreateModel(person).setEmail("a@example.org").setFullname("Ann"));
		// The second call for the same id replaces email and name and adds the remaining fields.
		_personDAO.insertOrUpdate(new PersonCreateModel(person).setEmail("ann@example.org").setFirstname("Ann")
			.setLastname("Lee").setFullname("Ann Lee").setImageUrl("img").setProfileHash("h").setActive(true)
			.setTenantId(tenant));

		final PersonBO stored = _personDAO.getPersons(Set.of(person)).get(person);
		assertEquals("ann@example.org", stored.getEmail());
		assertEquals("Ann Lee", stored.getFullname());
		assertEquals("img", stored.getImageUrl());
		assertTrue(stored.isActive());
		assertFalse(stored.isDeleted());
		assertEquals(tenant, stored.getTenantId());

		// A person with no saved settings gets the default configuration.
		assertEquals(PersonConfigBO.DEFAULT, _personConfigDAO.getPersonConfig(person));
		final PersonConfigBO bySize = new PersonConfigBO(
			new DocumentListSortParams(DocumentSortField.SIZE, SortDirection.DESC));
		_personConfigDAO.savePersonConfig(person, PersonConfigBO.DEFAULT);
		// Saving again for the same person replaces the default with sorting by size, descending.
		_personConfigDAO.savePersonConfig(person, bySize);
		assertEquals(bySize, _personConfigDAO.getPersonConfig(person));
	}

	@Test
	void insertsAndUpdatesUserGroups() {
		final UserGroupId group = new UserGroupId(UUID.randomUUID());
		final TenantId tenant = TenantId.random();
		_userGroupDAO.insertOrUpdate(new UserGroupCreateModel(group).setName("All").setTenantId(tenant));
		// The second call renames the group and flags it as the all-users group of its tenant.
		_userGroupDAO.insertOrUpdate(new UserGroupCreateModel(group).setName("Everyone").setTenantId(tenant)
			.setIsAllUsersGroup(true));

		final UserGroupBO stored = _userGroupDAO.getUserGroupsByIds(Set.of(group)).get(group);
		assertEquals("Everyone", stored.getName());
		assertEquals(tenant, stored.getTenantId());
		assertTrue(stored.isAllUsersGroup());
		// The flagged group is the one returned as the tenant's all-users group.
		assertEquals(group, _userGroupDAO.getAllUsersGroupId(tenant));
		// After deletion the lookup by id returns an empty map.
		_userGroupDAO.deleteGroup(group);
		assertTrue(_userGroupDAO.getUserGroupsByIds(Set.of(group)).isEmpty());
	}
}
