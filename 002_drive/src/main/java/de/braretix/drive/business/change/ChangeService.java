package de.braretix.drive.business.change;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Business-service for accessing change-history. For write-access to the
 * history, see {@link ChangeModificationService}.
 */
public interface ChangeService {

    /** Returns the newest change for all given item-ids */
    public ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(Set<? extends ItemId> itemIds);

    /** Returns the respective change for all given ids. */
    ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(Set<DocumentVersionId> changeIds);

    /** Returns the change with the given ID or {@code null}. */
    default @Nullable ChangeBO findChangeById(final DocumentVersionId documentId) {
        // A single-element lookup; returns null when the map has no entry for the id, which covers
        // an unknown id.
        return getChangesByIds(ImmutableSet.of(documentId)).get(documentId);
    }

    /**
     * Iterates over all changes, including the document-tree at the given point
     * in time.
     */
    Iterator<ChangeWithTree> getAllChangesWithDocumentTree(final ItemId rootFolderId);

    /**
     * Returns the given changes, with the document's trees at the given point
     * in time.
     */
    ImmutableList<ChangeWithTree> getAllChangesWithDocumentTree(List<ChangeBO> changes);

    /**
     * Iterates over all changes of the given item-id, including the respective
     * change-triggers.
     */
    Iterator<ChangeWithTriggers> getAllChangesWithTriggers(ItemId rootFolderId);

    /**
     * Iterates over all changes for all items, including the respective
     * change-triggers.
     *
     * <p>
     * The changes for each item-id are provided independently for parallel
     * processing.
     *
     * @return A collection of suppliers to support parallel processing.
     */
    Iterable<Supplier<Iterator<ChangeWithTriggers>>> getAllChangesWithTriggers();

    /**
     * Returns the author of the first change for each of the given items.
     */
    ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(Set<ItemId> ids);
}
