package de.braretix.drive.common.item.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The type of an item. An item type is valid if the following conditions are met:
 * - it is not blank
 */
@ParametersAreNonnullByDefault
public class ItemType {
   /**
    * Must be declared before the constants below, because their constructors register into this
    * map during static initialization.
    */
   private static final ConcurrentMap<String, ItemType> STATIC_ITEM_TYPES = new ConcurrentHashMap<>();
   /**
    * No size limit or expiry is set, so every distinct key keeps one shared instance for the life
    * of the class.
    */
   private static final LoadingCache<String, ItemType> CACHE= CacheBuilder.newBuilder().build(new CacheLoader<String, ItemType>() {
      @Override
      public ItemType load(final String key) {
         // Registered keys resolve to their registered instance, so valueOf("CHAT") returns CHAT
         // and keeps its accept override.
         ItemType result = STATIC_ITEM_TYPES.get(key);
         // Keys that were never registered get a plain instance that is cached but not added to
         // STATIC_ITEM_TYPES.
         return result != null ? result : new ItemType(key, false);
      }
   });
   public static final ItemType CONVERSATION = new ItemType("CONVERSATION") {
      @Override
      public <R> R accept(final Visitor<R> visitor) {
         return visitor.visitConversation();
      }
   };
   public static final ItemType CHAT = new ItemType("CHAT") {
      @Override
      public <R> R accept(final Visitor<R> visitor) {
         return visitor.visitChat();
      }
   };

   public static final ItemType WORKSTREAM_MESSAGE = new ItemType("WORKSTREAM_MESSAGE") {
      @Override
      public <R> R accept(final Visitor<R> visitor) {
         return visitor.visitWorkstreamMessage();
      }
   };

   /**
    * Built through valueOf, so this is an unregistered plain instance whose accept goes to the
    * generic visit.
    */
   public static final ItemType SHARE = valueOf("SHARE");
   
   public static final ItemType ENTITY = valueOf("ENTITY");
   
   public static final ItemType TENANT = valueOf("TENANT");
   public static final ItemType USER_GROUP = valueOf("USER_GROUP");
   /**
    * Must stay below WORKSTREAM_MESSAGE and ENTITY, otherwise both would still be null here and
    * Set.of would throw a NullPointerException.
    */
   public static final Set<ItemType> ITEM_TYPE_NEEDS_LEGACY_AUTHORIZATION = Set.of(WORKSTREAM_MESSAGE, ENTITY);
   
   private final String _key;
   
   /** creates a static item type */
   ItemType(final String key) {
      this(key, true);
   }
   
   
   /** creates a new item type */
   private ItemType(final String key, final boolean isStaticItemType) {
      _key = key;
      if (isStaticItemType) {
         // If a key is registered twice, the first instance wins and later ones are not stored.
         STATIC_ITEM_TYPES.putIfAbsent(key, this);
      }
   }
   
   /**
    * Creates a new item type
    * 
    * @param key the key, must be non-blank
    * @throws IllegalArgumentException if the value is invalid
    * @return the item type
    */
   @Nonnull
   public static ItemType valueOf(final String key) {
      final String t = Preconditions.checkNotNull(key).trim();
      if (t.isEmpty()) {
         throw new IllegalArgumentException("empty item type is not allowed");
      }
      return CACHE.getUnchecked(key);
   }

   /**
    * accepts a visitor
    * 
    * @param visitor the visitor
    * @return the result of {@link Visitor#visit(ItemType)}
    * @param <R> the result type
    */
   @Nonnull
   public <R> R accept(final ItemType.Visitor<R> visitor) {
      return visitor.visit(this);
   }
   
   /** @return the key */
   @Nonnull
   public String getKey() {
      return _key;
   }
   
   /**
    * same as {@link #getKey()}
    * 
    * @return {@link #getKey()}
    * @see #getKey()
    */
   @Nonnull
   public String name() {
      return getKey();
   }
   
   @Override
   public boolean equals(final Object obj) {
      // Equality uses only the key, so a constant such as CHAT equals any other ItemType whose key
      // is "CHAT".
      return (this == obj) || ((obj instanceof ItemType) && Objects.equal(_key, ((ItemType)obj)._key));
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(_key);
   }
   
   @Override
   public String toString() {
      return _key;
   }

   /**
    * a visitor for item types
    *
    * @param <R> the return type
    */
   public interface Visitor<R> {
      /** @return the return value for a conversation item type */
      @Nonnull
      R visitConversation();


      @Nonnull
      R visitChat();
   
      /**
       * @return the return value for an unknown item type
       * @param itemType the actual item type
       */
      @Nonnull
      R visit(@Nonnull ItemType itemType);
      
      /** @return the return value for the workstream message item type */
      @Nonnull
      R visitWorkstreamMessage();
   }

}
