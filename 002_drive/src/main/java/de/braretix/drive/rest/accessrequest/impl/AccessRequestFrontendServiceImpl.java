/*
 * Turns access requests into frontend Person objects. It collects the distinct person ids of the
 * requests, asks PersonFrontendService for their frontend forms in one call, and returns those
 * persons sorted by full name.
 */
package de.braretix.drive.rest.accessrequest.impl;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.accessrequest.model.AccessRequestBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.rest.accessrequest.AccessRequestFrontendService;
import de.braretix.drive.rest.models.Person;
import de.braretix.drive.rest.person.PersonFrontendService;

import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccessRequestFrontendServiceImpl implements AccessRequestFrontendService {

    private final PersonFrontendService _personFrontendService;

    @Autowired
    public AccessRequestFrontendServiceImpl(final PersonFrontendService personFrontendService) {
        _personFrontendService = personFrontendService;
    }

    @Override
    public ImmutableList<Person> convertToRequestingUsers(final ImmutableSet<AccessRequestBO> accessRequests) {
        // Several requests from the same person collapse into one id here, so that person appears
        // only once in the result.
        final ImmutableSet<PersonId> personIds = accessRequests.stream()
                .map(AccessRequestBO::getPersonId)
                .collect(ImmutableSet.toImmutableSet());

        // Only the map's values are used, so an id with no entry in the returned map adds no
        // person.
        final Stream<Person> personsById = _personFrontendService.getFrontendPersons(personIds)
                .entrySet()
                .stream()
                .map(Map.Entry::getValue);

        // Persons are ordered by the natural String order of their full names, which is
        // case-sensitive.
        return personsById
                .sorted(Comparator.comparing(Person::getFullname))
                .collect(ImmutableList.toImmutableList());
    }

}
