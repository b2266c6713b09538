package de.braretix.drive.common.item.model;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Enumeration of the known item types. Modeled as a class with public static final values instead of an enum because
 * {@link #valueOf(String)} also has to create dynamic item types for keys that are not known here.
 */
@ParametersAreNonnullByDefault
public class ItemType {

  /**
   * Must stay declared before the constants below; their constructors register here during class
   * initialization and would hit a null map if this field came later.
   */
  private static final ConcurrentMap<String, ItemType> STATIC_ITEM_TYPES = new ConcurrentHashMap<>();

  /**
   * Entries are never evicted, so each distinct key passed to valueOf stays cached for the life of
   * the class.
   */
  private static final LoadingCache<String, ItemType> CACHE = CacheBuilder.newBuilder().build(new CacheLoader<String, ItemType>() {

    @Override
    public ItemType load(final String key) {
      // A registered constant wins; any other key gets a new dynamic type with FULL searchability
      // and JUST_PERMISSION that is never registered as static.
      final ItemType result = STATIC_ITEM_TYPES.get(key);
      return result != null ? result : new ItemType(key, false);
    }
  });

  /** describes whether an item type is supported in the search */
  public static enum Searchability {
    /** items of this type are fully search indexed */
    FULL,
    /** only the document parts of items of this type are searchable */
    DOCUMENTS_ONLY,
    /** this type will not be included in the search at all */
    NONE,
  }

  private final String _key;

  private final Searchability _searchability;

  /**
   * Package-private; every instance made here registers as a static type.
   */
  ItemType(final String key) {
    this(key, true);
  }

  private ItemType(final String key, final boolean staticItemType) {
    this(key, staticItemType, Searchability.FULL, PermissionSystem.JUST_PERMISSION);
  }

  public static enum PermissionSystem {
    TORO, JUST_PERMISSION,
  }

  private final PermissionSystem _permissionSystem;

  /** creates an item type and registers it as a static one if requested, not meant as an API */
  @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR", justification = "its fine here")
  private ItemType(final String key, final boolean staticItemType, final Searchability searchability,
      final PermissionSystem permissionSystem) {
    _key = key;
    _searchability = searchability;
    _permissionSystem = permissionSystem;
    if (staticItemType) {
      // The first registration of a key wins; a later instance with the same key is not stored.
      STATIC_ITEM_TYPES.putIfAbsent(key, this);
    }
  }

  /** creates an item type object for the given string, also works for dynamic types */
  @Nonnull
  public static ItemType valueOf(final String key) {
    // Emptiness is judged on the trimmed key, so a blank string like "  " is rejected.
    final String t = Preconditions.checkNotNull(key).trim();
    if (t.isEmpty()) {
      throw new IllegalArgumentException("empty item type is not allowed");
    }
    return CACHE.getUnchecked(key);
  }

  public interface Visitor<R> {
    @Nonnull
    R visitConversation();

    @Nonnull
    R visitChat();

    @Nonnull
    R visit(@Nonnull ItemType itemType);

    @Nonnull
    R visitWorkstreamMessage();
  }

  /** dispatches the item type, calling the handler method for the corresponding item type */
  @Nonnull
  @SuppressWarnings("unchecked")
  public <R> R accept(final Visitor<R> visitor) {
    // Only CONVERSATION, CHAT and WORKSTREAM_MESSAGE override this; every other type, dynamic ones
    // included, goes to visit.
    return visitor.visit(this);
  }

  /** public item type key */
  @Nonnull
  public String getKey() {
    return _key;
  }

  /** specifies whether this type is indexed by the search */
  @Nonnull
  public Searchability getSearchability() {
    return _searchability;
  }

  /** whether this type uses the TORO permission system */
  public boolean usesLegacyPermissions() {
    return _permissionSystem == PermissionSystem.TORO;
  }

  /** @return {@link #getKey()} for compatibility with enums */
  @Nonnull
  public String name() {
    return getKey();
  }

  public static final ItemType CONVERSATION = new ItemType("CONVERSATION", true, Searchability.NONE, PermissionSystem.JUST_PERMISSION) {

    @Override
    public <R> R accept(final Visitor<R> visitor) {
      return visitor.visitConversation();
    }
  };

  public static final ItemType CHAT = new ItemType("CHAT", true, Searchability.NONE, PermissionSystem.JUST_PERMISSION) {

    @Override
    public <R> R accept(final Visitor<R> visitor) {
      return visitor.visitChat();
    }
  };

  public static final ItemType POST = new ItemType("POST", true, Searchability.DOCUMENTS_ONLY, PermissionSystem.JUST_PERMISSION);

  public static final ItemType COMMENT = new ItemType("COMMENT", true, Searchability.NONE, PermissionSystem.JUST_PERMISSION);

  public static final ItemType WIKI_WIKI = new ItemType("WIKI_WIKI", true, Searchability.NONE, PermissionSystem.JUST_PERMISSION);

  public static final ItemType WIKI_ARTICLE = new ItemType("WIKI_ARTICLE", true, Searchability.NONE, PermissionSystem.JUST_PERMISSION);

  public static final ItemType WORKSTREAM_MESSAGE = new ItemType("WORKSTREAM_MESSAGE", true, Searchability.FULL,
      PermissionSystem.TORO) {

    @Override
    public <R> R accept(final Visitor<R> visitor) {
      return visitor.visitWorkstreamMessage();
    }
  };

  public static final ItemType CHAT_ASSET = new ItemType("CHAT_ASSET", true, Searchability.NONE, PermissionSystem.JUST_PERMISSION);

  public static final ItemType SHARE = new ItemType("SHARE", true, Searchability.FULL, PermissionSystem.JUST_PERMISSION);

  public static final ItemType ENTITY = new ItemType("ENTITY", true, Searchability.FULL, PermissionSystem.TORO);

  public static final ItemType TENANT = new ItemType("TENANT", true, Searchability.NONE, PermissionSystem.JUST_PERMISSION);

  /**
   * Built through the cache rather than the constructor, so it is a dynamic type with FULL
   * searchability and must stay below CACHE.
   */
  public static final ItemType USER_GROUP = ItemType.valueOf("USER_GROUP");

  @Override
  public boolean equals(final Object obj) {
    // Only the key is compared, so a dynamic type equals a constant with the same key even if
    // searchability or permission system differ.
    return this == obj || obj instanceof ItemType && Objects.equal(_key, ((ItemType) obj)._key);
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
