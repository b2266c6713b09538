/*
 * Looks persons up through PersonDAO and reacts to person updates. When a PersonUpdatedEvent
 * arrives, it reloads the named persons and cancels all access requests of those now flagged as
 * deleted. The single-person lookup reuses the batch DAO query with a one-element set.
 */
package de.braretix.drive.business.person;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;

import de.braretix.drive.business.accessrequest.AccessRequestService;
import de.braretix.drive.business.event.PersonUpdatedEvent;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.util.EntryStream;
import de.braretix.drive.persistence.person.PersonDAO;

import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Allows lookup of person data (e.g. via an integrated user service).
 * 
 */
@Service
public class PersonServiceImpl implements PersonService {

    private final PersonDAO _personDAO;
    private final AccessRequestService _accessRequestService;

    @Autowired
    public PersonServiceImpl(final PersonDAO personDAO, final AccessRequestService accessRequestService) {
        _personDAO = personDAO;
        _accessRequestService = accessRequestService;
    }

    @Override
    public ImmutableMap<PersonId, PersonBO> getPersonsByIds(final Set<PersonId> personIds) {
        return _personDAO.getPersons(personIds);
    }

    /**
     * An unknown id leaves no entry in the returned map, so get yields null and requireNonNull
     * throws NullPointerException; for an unknown id 42 the call fails instead of returning null.
     */
    @Override
    public PersonBO findPersonById(final PersonId personId) {
        // this method always returns non-null, it will throw an NPE otherwise!
        return Objects.requireNonNull(_personDAO.getPersons(Set.of(personId)).get(personId));
    }

    /**
     * Called by the Guava event bus for a posted PersonUpdatedEvent, such as the one savePerson
     * posts after its transaction; ids the DAO does not find are absent from the map and skipped.
     */
    @Subscribe
    public void onPersonUpdated(final PersonUpdatedEvent e) {
        EntryStream.from(getPersonsByIds(e.getPersonIds())).filter((id, person) -> person.isDeleted())
                .forEach((id, person) -> _accessRequestService.cancelAllRequestsForUser(id));
    }

}
