/*
 * Creates or updates a person from plain field values and announces the change on the event bus.
 * The tenant string is parsed before any database work. Cleanup for deleted persons and the upsert
 * share one transactional block, and the PersonUpdatedEvent is posted only after that block
 * returns, outside it. PersonServiceImpl subscribes to that event and cancels access requests for
 * persons stored as deleted.
 */
package de.braretix.drive.business.person;

import com.google.common.eventbus.EventBus;

import de.braretix.drive.business.event.PersonUpdatedEvent;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.persistence.person.PersonCreateModel;
import de.braretix.drive.persistence.person.PersonDAO;
import de.braretix.drive.persistence.sharepermission.SharePermissionDAO;
import de.braretix.drive.persistence.sharesubscription.ShareSubscriptionDAO;
import de.braretix.drive.persistence.transaction.TransactionSupport;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class PersonModificationServiceImpl implements PersonModificationService
{
	private final PersonDAO _personDAO;
	private final EventBus _eventBus;
	private final TransactionSupport _transactionSupport;
	private final ShareSubscriptionDAO _shareSubscriptionDAO;
	private final SharePermissionDAO _sharePermissionDAO;

	@Autowired
	public PersonModificationServiceImpl(final PersonDAO personDAO,
			final EventBus eventBus,
			final TransactionSupport transactionSupport,
			final ShareSubscriptionDAO shareSubscriptionDAO,
			final SharePermissionDAO sharePermissionDAO)
	{
		_personDAO = personDAO;
		_eventBus = eventBus;
		_transactionSupport = transactionSupport;
		_shareSubscriptionDAO = shareSubscriptionDAO;
		_sharePermissionDAO = sharePermissionDAO;
	}

	@Override
	public void savePerson(final PersonId personId,
			final String email,
			final String fullname,
			final String firstname,
			final String lastname,
			final String imageUrl,
			final String profileHash,
			final boolean active,
			final boolean blocked,
			final boolean deleted,
			final @Nullable String tenantIdString)
	{
		// TenantId.parse yields an Optional; when the string does not parse, the person is stored
		// with a null tenant instead of the call failing.
		var tenantId = TenantId.parse(tenantIdString).orElse(null);
		_transactionSupport.doInTransaction(() ->
		{
			// A deleted person loses every share subscription and every permission granted to its
			// permission role. Doing this in the same transactional block as the upsert keeps the
			// cleanup and the deleted flag together.
			if (deleted)
			{
				_shareSubscriptionDAO.unsubscribeAll(personId);
				_sharePermissionDAO.deletePermissions(personId.asPermissionRole());
			}

			// Every field is written on each call, whether the row is new or already exists, so an
			// update replaces all stored values with the ones passed in.
			_personDAO.insertOrUpdate(new PersonCreateModel(personId)
					.setEmail(email)
					.setFirstname(firstname)
					.setFullname(fullname)
					.setImageUrl(imageUrl)
					.setLastname(lastname)
					.setProfileHash(profileHash)
					.setActive(active)
					.setBlocked(blocked)
					.setDeleted(deleted)
					.setTenantId(tenantId));
		});
		// Posted after doInTransaction returns, so subscribers run outside the transactional
		// block.
		_eventBus.post(new PersonUpdatedEvent(personId));
	}
}
