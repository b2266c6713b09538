package de.braretix.drive.business.change;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import de.braretix.drive.common.change.model.ChangeBO;
import de.braretix.drive.common.document.model.DocumentVersionId;
import de.braretix.drive.common.document.model.PublishedFilter;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.person.model.PersonId;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Loads changes, their document trees and their triggers.
 * <br>
 * <h3>Concept</h3>
 * A document version is public if it either has a public change or if it is a child of a public document. A document with no public
 * change is e.g. a file which was deleted in its first version because the file should not be public. A public change is a change which has
 * been published or is published.
 * <br>
 * Private changes are created if a document was not published yet but shouldn't be public.
 * <br>
 * We say <em>a document is publicly visible if...</em><br>
 * <ul>
 * <li>It is or its parents are shared.</li> <li>It has an unexpired public change and all its parents have an unexpired public change too.</li>
 * </ul>
 */
@ParametersAreNonnullByDefault
public interface ChangeService
{
    /**
     * The newest change per item.
     *
     * @param itemIds
     *         the items to query changes for
     * @param publishedFilter
     *         a filter of published documents as a minimal requirement.
     *
     * @return a map from items to newest changes. If the filter is {@link PublishedFilter#PUBLISHED_OR_PRIVATE},
     * the newest private change is loaded if no public change matches publishedFilter.
     */
    @Nonnull
    public ImmutableMap<ItemId, ChangeBO> getNewestChangePerItem(
            final Set<? extends ItemId> itemIds, PublishedFilter publishedFilter);

    /**
     * Loads multiple changes.
     *
     * @return a map from change id to the corresponding change. changeIds not loaded won't be in the resulting map
     */
    @Nonnull
    public ImmutableMap<DocumentVersionId, ChangeBO> getChangesByIds(Set<DocumentVersionId>
            changeIds);

    /**
     * Loads all change versions and their document trees recursively for an item.
     *
     * @param item
     *         the item for which all changes should be loaded
     * @return An iterator of all changes and their document tree for an item, ordered by version.
     */
    @Nonnull
    public Iterator<ChangeWithTree> getAllChangesWithDocumentTree(ItemId item);

    /**
     * Loads document trees for a list of changes. The changeVersions list must not contain versions of multiple items.
     * <p>
     * The order of the result is not defined.
     */
    @Nonnull
    public ImmutableList<ChangeWithTree> getAllChangesWithDocumentTree(List<ChangeBO> changeVersions);

    /**
     * Loads all document triggers and their meta information for an item.
     *
     * @return All change versions of an item together with their triggers and meta information. Sorted by change version, oldest first.
     */
    @Nonnull
    Iterator<ChangeWithTriggers> getAllChangesWithTriggers(ItemId itemId);

    /**
     * Opens a new query over all documents and loads all document triggers, their meta information and their items.
     * <p>
     * This query returns {@link Supplier}s which returns a lazy iterator of change versions which are loaded
     * when the supplier is called.
     *
     * @return All change versions of all document including private ones, ordered by item and change version, oldest first.
     */
    @Nonnull
    public Iterable<Supplier<Iterator<ChangeWithTriggers>>> getAllChangesWithTriggers();

    /** Loads the creation user of the oldest version of the given documents. */
    @Nonnull
    public ImmutableMap<ItemId, PersonId> loadAuthorOfFirstChange(Set<ItemId> changedItemIds);
}
