/*
 * Contract for publishing drive changes: a single change with its triggers, a batch of changes
 * from an iterator, and removal of earlier change records grouped by item.
 */
package de.braretix.drive.business.change;

import com.google.common.collect.Multimap;

import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;

import java.util.Iterator;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface DriveChangePublisher {
    void publishChange(final ChangeWithTriggers change);

    /**
     * Keys are items; the values for each item are the ids whose records are to be removed.
     */
    void publishRemovedChange(Multimap<ItemId, DocumentVersionId> change);

    void publishAllChanges(Iterator<ChangeWithTriggers> change);
}
