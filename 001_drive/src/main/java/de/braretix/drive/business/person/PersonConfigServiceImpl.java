package de.braretix.drive.business.person;

import de.braretix.drive.common.person.model.PersonConfigBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.person.PersonConfigDAO;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service that passes both configuration calls straight to PersonConfigDAO, adding no
 * caching, validation or transaction handling of its own.
 */
@Service
@ParametersAreNonnullByDefault
public class PersonConfigServiceImpl implements PersonConfigService
{
	private final PersonConfigDAO _personConfigDAO;

	@Autowired
	public PersonConfigServiceImpl(final PersonConfigDAO personConfigDAO)
	{
		_personConfigDAO = personConfigDAO;
	}

	@Override
	public PersonConfigBO getPersonConfig(final PersonId person)
	{
		// The interface promises a non-null result, but this method does nothing to ensure it, so
		// the promise rests entirely on the DAO.
		return _personConfigDAO.getPersonConfig(person);
	}

	@Override
	public void savePersonConfig(final PersonId person, final PersonConfigBO config)
	{
		_personConfigDAO.savePersonConfig(person, config);
	}
}
