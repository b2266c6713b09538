package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface of class, which is responsible for publishing events to the share
 * topics. Kafka is used for this.
 */
@ParametersAreNonnullByDefault
public interface ShareNotificationPublisher {
	/**
	 * Publishes the deletion of a share.
	 *
	 * @param shareId         id of the deleted share.
	 * @param deletedMembers  members, which should be deleted from the share.
	 */
	void publishDeletedShare(ItemId shareId, ImmutableSet<PersonId> deletedMembers);

	/**
	 * Publishes a requested access asking all the administrators of the given share.
	 *
	 * @param requestor  user, which requests the access.
	 * @param admins     administrator for the share
	 * @param shareId    id of the share, to which the user wants an access.
	 * @param shareName  name of the share, to which the user wants an access.
	 * @param rootFolderId The root folder ID for the share requested.
	 */
	void publishAccessRequest(PersonId requestor, ImmutableSet<PersonId> admins, ItemId shareId, String shareName,
							  DocumentId rootFolderId);

	/**
	 * Publishes the changes of members for the given share.
	 *
	 * @param shareId         id of the share, which has been changed.
	 * @param executor        person, which has triggered the change.
	 * @param name            name of the share
	 * @param updateType      kind of the change
	 * @param rootFolderId The root folder ID for the share.
	 * @param addedMembers    Persons, which have been added as new members to the share.
	 * @param deletedMembers  Persons, which have been removed from the share.
	 */
	void publishMemberChanges(ItemId shareId, PersonId executor, String name, UpdateType updateType,
			DocumentId rootFolderId, ImmutableSet<PersonId> addedMembers, ImmutableSet<PersonId> deletedMembers);

}
