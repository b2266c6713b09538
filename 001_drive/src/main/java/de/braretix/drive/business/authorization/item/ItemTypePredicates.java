/*
 * Two item-type predicates, each written as an ItemType visitor that answers per type.
 * STORED_IN_DB is false for conversations and chats and true for workstream messages and every
 * other type. DEPENDENT_ITEM is true only for workstream messages. forIds applies the same test to
 * item ids.
 */
package de.braretix.drive.business.authorization.item;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;

import javax.annotation.Nonnull;

public enum ItemTypePredicates implements ItemType.Visitor<Boolean>, Predicate<ItemType>
{
  STORED_IN_DB
      {
        @Override
        public Boolean visitConversation()
        {
          return Boolean.FALSE;
        }

        @Override
        public Boolean visitChat()
        {
          return Boolean.FALSE;
        }

        @Override
        public Boolean visit(final ItemType itemType)
        {
          return Boolean.TRUE;
        }

        @Override
        public Boolean visitWorkstreamMessage()
        {
          return Boolean.TRUE;
        }
      },

  DEPENDENT_ITEM
      {
        @Override
        public Boolean visitConversation()
        {
          return Boolean.FALSE;
        }

        @Override
        public Boolean visitChat()
        {
          return Boolean.FALSE;
        }

        @Override
        public Boolean visit(final ItemType itemType)
        {
          return Boolean.FALSE;
        }

        @Override
        public Boolean visitWorkstreamMessage()
        {
          return Boolean.TRUE;
        }
      };

  /**
   * Built once for each constant, this applies the predicate to the type that ItemId.GET_TYPE
   * yields for an id.
   */
  private final Predicate<ItemId> _forIds = Predicates.compose(this, ItemId.GET_TYPE);

  @Override
  public boolean apply(final ItemType input)
  {
    // A null type is rejected, and a non-null one returns the constant's visitor answer, unboxed.
    return input != null && input.accept(this);
  }

  @Nonnull
  public Predicate<ItemId> forIds()
  {
    return _forIds;
  }
}
