/*
 * Turns the single stored sort setting of a person into a PersonConfigBO and back, through
 * PersonConfigMapper.
 */
package de.braretix.drive.persistence.person;

import de.braretix.drive.common.document.model.DocumentListSortParams;
import de.braretix.drive.common.person.model.PersonConfigBO;
import de.braretix.drive.common.person.model.PersonId;

import org.springframework.stereotype.Repository;

/**
 * Reads and stores the settings of a person; a person without stored settings has the default ones.
 */
@Repository
public class PersonConfigDAO {

	private final PersonConfigMapper _mapper;

	public PersonConfigDAO(final PersonConfigMapper mapper) {
		_mapper = mapper;
	}

	public PersonConfigBO getPersonConfig(final PersonId person) {
		final DocumentListSortParams sort = _mapper.getDocumentListSort(person);
		// A null from the mapper, as when the person has no row, gives the shared
		// PersonConfigBO.DEFAULT rather than a new object.
		return sort == null ? PersonConfigBO.DEFAULT : new PersonConfigBO(sort);
	}

	public void savePersonConfig(final PersonId person, final PersonConfigBO config) {
		// Only the sort params are stored. The mapper upserts, so saving again for the same person
		// overwrites them.
		_mapper.saveDocumentListSort(person, config.getDocumentListSortParams());
	}
}
