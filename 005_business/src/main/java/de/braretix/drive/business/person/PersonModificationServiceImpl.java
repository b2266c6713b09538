/*
 * Saves a person's profile data and then announces the change on the event bus. For a deleted
 * person, all of that person's share subscriptions are removed before the person row is written.
 * Both database steps run in one doInTransaction call. The event is posted only after that call
 * returns. PersonServiceImpl has a @Subscribe handler for this event that cancels the access
 * requests of persons marked deleted.
 */
package de.braretix.drive.business.person;

import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.event.PersonUpdatedEvent;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.persistence.person.PersonCreateModel;
import de.braretix.drive.persistence.person.PersonDAO;
import de.braretix.drive.persistence.sharesubscription.ShareSubscriptionDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation.
 */
@Service
@ParametersAreNonnullByDefault
public class PersonModificationServiceImpl
    implements PersonModificationService
{
  private final PersonDAO _personDAO;
  private final EventBus _eventBus;
  private final TransactionSupport _transactionSupport;
  private final ShareSubscriptionDAO _shareSubscriptionDAO;
  
  @Autowired
  public PersonModificationServiceImpl(
      final PersonDAO personDAO, final EventBus eventBus,
      final TransactionSupport transactionSupport,
      final ShareSubscriptionDAO shareSubscriptionDAO)
  {
    _personDAO = personDAO;
    _eventBus = eventBus;
    _transactionSupport = transactionSupport;
    _shareSubscriptionDAO = shareSubscriptionDAO;
  }

  @Override
  public void savePerson(
      final PersonId personId,
      final String email,
      final String fullname,
      final String firstname,
      final String lastname,
      final String imageUrl,
      final String profileHash,
      final boolean active,
      final boolean blocked,
      final boolean deleted)
  {
    // The cast picks the Runnable overload of doInTransaction for the lambda.
    _transactionSupport.doInTransaction((Runnable) () ->
        {
          if (deleted)
          {
            // Subscriptions are removed only when the incoming record is marked deleted. Saving a
            // non-deleted person leaves existing subscriptions as they are.
            _shareSubscriptionDAO.unsubscribeAll(personId);
          }
          _personDAO.insertOrUpdate(
              new PersonCreateModel(personId)
                              .setEmail(email)
                              .setFirstname(firstname)
                              .setFullname(fullname)
                              .setImageUrl(imageUrl)
                              .setLastname(lastname)
                              .setProfileHash(profileHash)
                              .setActive(active)
                              .setBlocked(blocked)
                              .setDeleted(deleted));
        });
    // Posted for every save, deleted or not. If the transaction throws, this line is never
    // reached.
    _eventBus.post(new PersonUpdatedEvent(personId));
  }
}
