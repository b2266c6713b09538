package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.SharePrivilege;
import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.permission.client.kafka.WaitForOffsets;
import de.braretix.permission.client.model.Role;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Interface of class, which is responsible for publishing events to the share
 * topics. Kafka is used for this.
 */
@ParametersAreNonnullByDefault
public interface SharesPublisher {
	/**
	 * Publishes the deletion of a share.
	 *
	 * @param shareId        id of the deleted share.
	 * @param deletedMembers members, which should be deleted from the share.
	 */
	@Nonnull
	WaitForOffsets publishDeletedShare(ItemId shareId, ImmutableSet<Role> deletedMembers);

	/**
	 * Publishes a requested access asking all the administrators of the given share.
	 *
	 * @param requestor    user, which requests the access.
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
	 * @param shareId      id of the share, which has been changed.
	 * @param executor     person, which has triggered the change.
	 * @param name         name of the share
	 * @param rootFolderId The root folder ID for the share.
	 * @param addedMembers Persons, which have been added as new members to the share.
	 */
	void publishMemberChanges(ItemId shareId, PersonId executor, String name, DocumentId rootFolderId,
	                          ImmutableSet<PersonId> addedMembers, ImmutableSet<PersonId> deletedMembers);

	/**
	 * Publishes the creation of a new share into the share topic of Kafka.
	 *
	 * @param shareId      id of the new share.
	 * @param executor     person, which has triggered the change.
	 * @param name         name of the new share.
	 * @param rootFolderId The root folder ID for the share.
	 * @param addedMembers Persons, which have been added initially to the new share.
	 */
	void publishNewShare(ItemId shareId, PersonId executor, String name, DocumentId rootFolderId,
	                     ImmutableSet<PersonId> addedMembers);

	/**
	 * Publishes the share permission for the given members of a share
	 * <p>
	 * There is one value for every possible action of a share item.
	 *
	 * @param shareId        id of the share
	 * @param changedMembers changed members identified by role mapped onto actions that will be allowed
	 *                       or entirely removed if action is empty
	 * @return Waiter for waiting for a kafka publish
	 */
	@Nonnull
	WaitForOffsets publishMemberPermissionChanges(ItemId shareId,
			Map<Role, Optional<SharePrivilege>> changedMembers);

	/**
	 * Publishes all share items and their role assignments to the permission service
	 */
	void publishAllSharePermissions();
}
