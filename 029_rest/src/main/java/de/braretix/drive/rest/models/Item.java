/*
 * Basic data for an item: its id, an optional parent id, an optional name and the actions the
 * current user may take on it. The two short constructors forward to the full one and fill the
 * missing parts with null and an empty action set.
 */
package de.braretix.drive.rest.models;

import com.google.common.collect.ImmutableSet;

import de.braretix.drive.common.authorization.model.StaticAction;
import de.braretix.drive.common.item.model.ItemId;

import io.swagger.annotations.ApiModelProperty;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Item Model Class.
 */
@ParametersAreNonnullByDefault
public class Item {

    private final ItemId _itemId;
    private final ItemId _parentItemId;
    private final String _name;
    /**
     * An empty set, as the short constructors give, lists no allowed actions.
     */
    private final ImmutableSet<StaticAction> _allowedActions;

    public Item(final ItemId itemId) {
        // With only an id, both the parent and the name are null and no actions are listed.
        this(itemId, null, null, ImmutableSet.of());
    }

    /**
     * The name is not marked nullable here but is forwarded unchecked, so a null still reaches
     * getName.
     */
    public Item(final ItemId itemId, final String name) {
        this(itemId, null, name, ImmutableSet.of());
    }

    public Item(final ItemId itemId, @Nullable final ItemId parentItemId, @Nullable final String name,
            final ImmutableSet<StaticAction> allowedActions) {
        super();
        _itemId = itemId;
        _parentItemId = parentItemId;
        _name = name;
        _allowedActions = allowedActions;
    }

    @Nonnull
    public ItemId getItemId() {
        return _itemId;
    }

    @CheckForNull
    public ItemId getParentItemId() {
        return _parentItemId;
    }

    @CheckForNull
    public String getName() {
        return _name;
    }

    @Nonnull
    @ApiModelProperty("A set of all the actions the current user is allowed to conduct on the item")
    public ImmutableSet<StaticAction> getAllowedActions() {
        return _allowedActions;
    }
}
