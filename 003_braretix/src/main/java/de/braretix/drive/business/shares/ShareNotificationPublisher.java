/*
 * Declares how share events are announced: deletion of a whole share together with its members,
 * and member additions and removals. Both are identified by the share's item id and the affected
 * person ids.
 */
package de.braretix.drive.business.shares;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.document.model.DocumentId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Publishes events about share and members.
 */
@ParametersAreNonnullByDefault
public interface ShareNotificationPublisher {

    void publishDeletedShare(ItemId shareId, ImmutableSet<PersonId> memberIds);

    /**
     * updateType, executor and shareFolderId describe the change made to addedIds; removedIds are
     * announced as removals only.
     */
    void publishMemberChanges(ItemId shareId, PersonId executor, String executorName,
            UpdateType updateType, DocumentId shareFolderId,
            ImmutableSet<PersonId> addedIds, ImmutableSet<PersonId> removedIds);
}
