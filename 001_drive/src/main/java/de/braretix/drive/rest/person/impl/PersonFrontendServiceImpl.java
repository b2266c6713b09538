/*
 * Serves person data to the REST layer by delegating lookups to PersonService and, for frontend
 * use, turning each looked-up business object into a Person model keyed by id.
 */
package de.braretix.drive.rest.person.impl;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.business.person.PersonService;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.person.PersonFrontendService;
import de.braretix.drive.rest.util.PersonUtil;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class PersonFrontendServiceImpl
    implements PersonFrontendService
{
    private final PersonService _personService;


    @Autowired
    public PersonFrontendServiceImpl(final PersonService personService)
    {
        _personService = personService;
    }


    @Override
    public ImmutableMap<PersonId, PersonBO> getPersons(final Set<PersonId> ids)
    {
        return _personService.getPersonsByIds(ids);
    }


    @Override
    public ImmutableMap<PersonId, Person> getFrontendPersons(final Set<PersonId> personIds)
    {
        final ImmutableMap<PersonId, PersonBO> persons = getPersons(personIds);
        // Every requested id goes to PersonUtil.personFromBO along with the fetched map, including
        // ids the service did not return. How those are handled depends on that helper.
        // uniqueIndex throws IllegalArgumentException if two results share an id and
        // NullPointerException if a result is null.
        return FluentIterable.from(personIds).transform(id -> PersonUtil.personFromBO(persons, id)).uniqueIndex(Person::getId);
    }
}
