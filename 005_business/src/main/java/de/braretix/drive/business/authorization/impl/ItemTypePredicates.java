package de.braretix.drive.business.authorization.impl;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;

import javax.annotation.Nonnull;

/**
 * Each constant answers a yes/no question per ItemType through the ItemType visitor.
 */
public enum ItemTypePredicates implements ItemType.Visitor<Boolean>, Predicate<ItemType> {
    /**
     * Returns true for all ItemType where the Item is stored in the DB.
     *
     */
    STORED_IN_DB {
        // Conversations are neither stored in the DB nor dependent items, so both constants return
        // false.
        @Override
        public Boolean visitConversation() {
            return Boolean.FALSE;
        }

        @Override
        public Boolean visit(ItemType itemType) {
            return Boolean.TRUE;
        }

        @Override
        public Boolean visitWorkstreamMessage() {
            return Boolean.TRUE;
        }
    },
    /**
     * Returns true for all {@link ItemType}s whose items are dependent items.
     *
     */
    DEPENDENT_ITEM {

        @Override
        public Boolean visitConversation() {
            return Boolean.FALSE;
        }

        @Override
        public Boolean visit(ItemType itemType) {
            return Boolean.FALSE;
        }

        @Override
        public Boolean visitWorkstreamMessage() {
            return Boolean.TRUE;
        }
    };

    /**
     * Built once per constant. It applies the predicate to the type taken from an ItemId.
     */
    private final Predicate<ItemId> _forIds = Predicates.compose(this, ItemId.GET_TYPE);

    @Override
    public boolean apply(ItemType input) {
        // A null type always gives false.
        return (input != null) && input.accept(this);
    }

    /**
     * Applies this predicate to the ItemType of an id.
     */
    @Nonnull
    public Predicate<ItemId> forIds() {
        return _forIds;
    }

}
