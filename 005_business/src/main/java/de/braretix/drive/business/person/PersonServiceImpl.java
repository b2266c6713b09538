/*
 * Reads persons by id and reacts to person update events. The event handler loads each updated
 * person again and cancels all access requests of those now marked deleted. The handler is tied to
 * PersonModificationServiceImpl, which posts the event after saving a person.
 */
package de.braretix.drive.business.person;

import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;

import de.braretix.drive.business.accessrequest.AccessRequestService;
import de.braretix.drive.business.event.PersonUpdatedEvent;
import de.braretix.drive.common.person.model.PersonBO;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.person.PersonDAO;
import de.braretix.toolbox.stream.EntryStream;

import java.util.Set;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Concrete implementation of the PersonService interface.
 */
@Service
@ParametersAreNonnullByDefault
public class PersonServiceImpl
    implements PersonService
{
  private final PersonDAO _personDAO;
  private final AccessRequestService _accessRequestService;
  
  @Autowired
  public PersonServiceImpl(
      final PersonDAO personDAO,
      final AccessRequestService accessRequestService)
  {
    _personDAO = personDAO;
    _accessRequestService = accessRequestService;
  }
  
  @Override
  public ImmutableMap<PersonId, PersonBO> getPersonsByIds(
      final Set<PersonId> personIds)
  {
    // The lookup is delegated straight to the DAO. Ids missing from the store are subject to
    // whatever getPersons returns.
    return _personDAO.getPersons(personIds);
  }
  
  @Subscribe
  public void onPersonUpdated(final PersonUpdatedEvent e) {
    // The persons are reloaded instead of relying on the event, so the deleted flag is the stored
    // value. Only deleted persons trigger cancellation.
    EntryStream.from(getPersonsByIds(e.getPersonIds()))
        .filter((id, person) -> person.isDeleted())
        .forEach((id, person) ->
            _accessRequestService.cancelAllRequestsForUser(id));
  }
}
