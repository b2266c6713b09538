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

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Allows modification of person data (e.g. via an integrated user service).
 * 
 */
@Service
public class PersonModificationServiceImpl implements PersonModificationService {

    private final PersonDAO _personDAO;
    private final EventBus _eventBus;
    private final TransactionSupport _transactionSupport;
    private final ShareSubscriptionDAO _shareSubscriptionDAO;
    private final SharePermissionDAO _sharePermissionDAO;

    @Autowired
    public PersonModificationServiceImpl(final PersonDAO personDAO, final EventBus eventBus,
            final TransactionSupport transactionSupport, final ShareSubscriptionDAO shareSubscriptionDAO,
            final SharePermissionDAO sharePermissionDAO) {
        _personDAO = personDAO;
        _eventBus = eventBus;
        _transactionSupport = transactionSupport;
        _shareSubscriptionDAO = shareSubscriptionDAO;
        _sharePermissionDAO = sharePermissionDAO;
    }

    /**
     * To be called by a separate service hosting your person data. Use this method to make them available for check access in
     * DRIVE.
     * 
     * @param personId
     *            unique id of this person
     * @param email
     *            primary email of this person
     * @param fullname
     *            full first and last name of this person (may be same as first+last if not separable)
     * @param firstname
     *            optional first name
     * @param lastname
     *            optional last name
     * @param imageUrl
     *            optional url of a profile image
     * @param profileHash
     *            optional hash value for profile synchronization (if you have a modification date, use that value cast to an
     *            String, otherwise you might the image id). If the source data model supports this, this can also be set to
     *            the empty String
     * @param active
     *            set to true if the person account is active in the user management system. Inactive users cannot log in.
     * @param blocked
     *            set to true if the person cannot perform requests, but may remain active/logged in.
     * @param deleted
     *            set to true if the person account has been deleted in the user management system. No requests for this user
     *            are possible, and the user cannot log in.
     * @param tenantIdString
     *            set if this user belongs to a certain tenant, otherwise this should be null.
     */
    @Override
    public void savePerson(PersonId personId, final String email, final String fullname, final String firstname,
            final String lastname, final String imageUrl, final String profileHash, final boolean active,
            boolean blocked, boolean deleted, final @Nullable String tenantIdString) {
        // The tenant is resolved before the transaction starts; when parse yields no value, the
        // person is stored without a tenant.
        TenantId tenantId = TenantId.parse(tenantIdString).orElse(null);
        // Cleanup and upsert share one transaction, so a failure in either should leave neither
        // applied.
        _transactionSupport.doInTransaction(() -> {
            // Only deletion triggers cleanup. Blocked or inactive persons keep their subscriptions
            // and permissions, and saving again with deleted set to false does not restore
            // anything removed here.
            if (deleted) {
                _shareSubscriptionDAO.unsubscribeAll(personId);
                _sharePermissionDAO.deletePermissions(personId.asPermissionRole());
            }
            _personDAO.insertOrUpdate(new PersonCreateModel(personId).setEmail(email).setFirstname(firstname)
                    .setFullname(fullname).setImageUrl(imageUrl).setLastname(lastname).setProfileHash(profileHash)
                    .setActive(active).setBlocked(blocked).setDeleted(deleted).setTenantId(tenantId));
        });
        // Posted only after doInTransaction returns, so subscribers read the stored state; if the
        // transaction throws, no event is sent. It fires on every save, not just on deletion.
        _eventBus.post(new PersonUpdatedEvent(personId));
    }

}
