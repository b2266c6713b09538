package de.braretix.drive.common.item.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/** Describes the different types of the items in the drive. */
public class ItemType {

   /** Describes if and how an item type can be queried in the search. */
   public enum Searchability {
      FULL,
      DOCUMENTS_ONLY,
      NONE
   }

   /**
    * Declared before CACHE and the constants because their constructors write into this map while
    * the class initializes; declared later, it would still be null at that point.
    */
   private static final ConcurrentMap<String, ItemType> STATIC_ITEM_TYPES =
      new ConcurrentHashMap<>();

   /** A visitor which separates chat items from all other item types. */
   public interface Visitor<R> {

      /**
       * Applies the action for chat item types.
       */
      R visitChat();

      /**
       * Applies the action for all item types other than chat.
       */
      R visit(ItemType itemType);
   }

   // Unknown keys get a new, non-static item type with full searchability.
   private static final LoadingCache<String, ItemType> CACHE =
      CacheBuilder.newBuilder()
         .build(new CacheLoader<String, ItemType>() {

            @Override
            public ItemType load(final String key) {
               // Registered constants are returned as they are, so valueOf("CHAT") yields CHAT
               // itself, with its chat-specific accept.
               final ItemType result = STATIC_ITEM_TYPES.get(key);
               // Types made here, like USER_GROUP, never enter STATIC_ITEM_TYPES, but the cache
               // hands out the same instance for the same key.
               return (result != null) ? result : new ItemType(key, false);
            }
         });

   /** A chat message. */
   public static final ItemType CHAT =
      new ItemType("CHAT", true, Searchability.NONE) {

         @Override
         public <R> R accept(final Visitor<R> visitor) {
            return visitor.visitChat();
         }
      };
   /** A post. */
   public static final ItemType POST =
      new ItemType("POST", true, Searchability.DOCUMENTS_ONLY);
   /** A comment. */
   public static final ItemType COMMENT =
      new ItemType("COMMENT", true, Searchability.NONE);
   /** Wiki. */
   public static final ItemType WIKI_WIKI =
      new ItemType("WIKI_WIKI", true, Searchability.NONE);
   /** Wiki article. */
   public static final ItemType WIKI_ARTICLE =
      new ItemType("WIKI_ARTICLE", true, Searchability.NONE);
   /** Asset for a chat message. */
   public static final ItemType CHAT_ASSET =
      new ItemType("CHAT_ASSET", true, Searchability.NONE);
   /** Share in the drive. */
   public static final ItemType SHARE =
      new ItemType("SHARE", true, Searchability.FULL);

   /** A tenant. */
   public static final ItemType TENANT =
      new ItemType("TENANT", true, Searchability.NONE);

   /** A user group. */
   public static final ItemType USER_GROUP = ItemType.valueOf("USER_GROUP");

   private final String _key;
   private final Searchability _searchability;

   ItemType(final String key) {
      this(key, true);
   }

   private ItemType(final String key, final boolean staticItemType) {
      this(key, staticItemType, Searchability.FULL);
   }

   private ItemType(
      final String key,
      final boolean staticItemType,
      final Searchability searchability) {
      _key = key;
      _searchability = searchability;
      if (staticItemType) {
         // The first instance built for a key stays registered; a later one with the same key is
         // not returned by valueOf.
         STATIC_ITEM_TYPES.putIfAbsent(key, this);
      }
   }

   public static ItemType valueOf(final String key) {
      // A null key throws NullPointerException, and a key that is blank after trimming throws
      // IllegalArgumentException.
      final String t = Preconditions.checkNotNull(key).trim();
      if (t.isEmpty()) {
         throw new IllegalArgumentException("empty item type is not allowed");
      }
      return CACHE.getUnchecked(key);
   }

   /**
    * Calls the matching method of the given visitor for this item type.
    */
   public <R> R accept(final Visitor<R> visitor) {
      return visitor.visit(this);
   }

   public String getKey() {
      return _key;
   }

   public Searchability getSearchability() {
      return _searchability;
   }

   public String name() {
      return getKey();
   }

   /**
    * Only the key counts: searchability and the anonymous CHAT subclass are ignored, so hashCode
    * follows the key alone too.
    */
   @Override
   public boolean equals(final Object obj) {
      return (this == obj)
         || ((obj instanceof ItemType)
            && Objects.equal(_key, ((ItemType) obj)._key));
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(_key);
   }

   @Override
   public String toString() {
      return _key;
   }
}
