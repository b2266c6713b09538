package de.braretix.drive.persistence.change;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.change.model.ChangeVersionUpdateModel;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface ChangeDAO {
    /**
     * Returns an empty model to fill in and pass to insertChanges.
     */
    @Nonnull
    ChangeCreateModel changeCreateModel();


    void insertChanges(Iterable<ChangeCreateModel> changes);


    /**
     * Keyed by change id; ids without a stored change are absent from the map.
     */
    @Nonnull
    ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(Set<DocumentVersionId> folderVersionIds);


    /**
     * Retrieves the latest change for each item.
     *
     * @param items
     *            the set of items to retrieve the latest change for
     * @param publishedFilter
     *            the filter deciding whether only published changes are considered
     * @return a map of item ids to their latest change; items without a matching change are absent
     */
    @Nonnull
    ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(Set<? extends ItemId> items,
            PublishedFilter publishedFilter);


    /**
     * Retrieves the first change for each item.
     *
     * @param items
     *            the set of items to retrieve the first change for
     * @param publishedFilter
     *            the filter deciding whether only published changes are considered
     * @return a map of item ids to their first change; items without a matching change are absent
     */
    @Nonnull
    ImmutableMap<ItemId, ChangeBO> getInitialChangePerItem(Set<? extends ItemId> items,
            PublishedFilter publishedFilter);


    /**
     * Passes changes one at a time, ordered by item id and then version ascending, without
     * collecting them first.
     */
    void forAllChanges(ChangeHandler changeHandler);


    @ParametersAreNonnullByDefault
    interface ChangeHandler {
        void handleChange(ChangeBO change);
    }


    /**
     * Maps each item to the owner of the document version behind its lowest-versioned change;
     * items without changes are absent.
     */
    @Nonnull
    ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(Set<ItemId> itemIds);


    /**
     * Returns the changes of the item whose version lies between <code>removeBasedOn</code> (inclusive) and
     * <code>removeLayerUpTo</code> (exclusive).
     *
     * @param removeBasedOn
     *            the first change to include
     * @param removeLayerUpTo
     *            the change at which to stop, not included
     * @return a set of change ids in that range
     */
    @Nonnull
    ImmutableSet<DocumentVersionId> getIntermediateChanges(DocumentVersionId removeBasedOn,
            DocumentVersionId removeLayerUpTo);


    /**
     * Deletes the given changes.
     *
     * @param changeIds
     *            the changes to delete
     */
    void deleteChanges(Set<DocumentVersionId> changeIds);


    /**
     * Ordered by version ascending; empty if the item has no changes.
     */
    @Nonnull
    ImmutableList<ChangeBO> getAllChangesForItem(ItemId item);


    /**
     * Each item with at least one change, listed once.
     */
    @Nonnull
    ImmutableSet<ItemId> getAllItemIds();


    /**
     * Only the map values are used; each one names the change it updates.
     */
    void updateChangeVersions(Map<DocumentVersionId, ChangeVersionUpdateModel> changeVersions);


    /**
     * Returns published changes of the same items with a strictly higher version than a given
     * change; each matching change appears once, even when it follows several given ones.
     */
    @Nonnull
    ImmutableList<ChangeBO> loadPublicChangesAfter(Set<DocumentVersionId> changes);


    /**
     * Deletes all changes for the given items.
     *
     * @param itemIds
     *            the items whose changes to delete
     */
    void deleteChangesForItem(Set<ItemId> itemIds);

}
