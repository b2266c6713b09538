/*
 * Models item types as an open set of keyed instances, like an enum that also accepts unknown
 * keys. The predefined constants register themselves in STATIC_ITEM_TYPES from the constructor.
 * valueOf trims the key and asks a cache, which returns the registered constant or builds an
 * unregistered instance with FULL searchability and the JUST_PERMISSION system. Equality and
 * hashing use the key only, and accept lets a few constants route to dedicated visitor methods.
 */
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

@ParametersAreNonnullByDefault
public class ItemType {

    /**
     * Declared before the constants because static fields initialise in text order; if it came
     * later, the constant constructors would call putIfAbsent on null and class initialisation
     * would fail.
     */
    private static final ConcurrentMap<String, ItemType> STATIC_ITEM_TYPES = new ConcurrentHashMap<>();

    /**
     * No size or expiry is configured, so entries are never evicted and valueOf returns the same
     * instance for a key once it has been loaded.
     */
    private static final LoadingCache<String, ItemType> CACHE =
            CacheBuilder.newBuilder().build(new CacheLoader<String, ItemType>() {
                @Override
                public ItemType load(String key) {
                    ItemType result = STATIC_ITEM_TYPES.get(key);
                    // Unknown keys get an instance built with staticItemType false, so it is held
                    // in the cache but never added to STATIC_ITEM_TYPES.
                    return result != null ? result : new ItemType(key, false);
                }
            });

    public static final ItemType CONVERSATION = new ItemType("CONVERSATION", true, Searchability.NONE,
            PermissionSystem.JUST_PERMISSION) {
        @Override
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitConversation();
        }
    };

    public static final ItemType CHAT = new ItemType("CHAT", true, Searchability.NONE,
            PermissionSystem.JUST_PERMISSION) {
        @Override
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitChat();
        }
    };

    public static final ItemType POST = new ItemType("POST", true, Searchability.DOCUMENTS_ONLY,
            PermissionSystem.JUST_PERMISSION);

    public static final ItemType WIKI_WIKI = new ItemType("WIKI_WIKI", true, Searchability.NONE,
            PermissionSystem.JUST_PERMISSION);

    public static final ItemType WIKI_ARTICLE = new ItemType("WIKI_ARTICLE", true, Searchability.NONE,
            PermissionSystem.JUST_PERMISSION);

    public static final ItemType WORKSTREAM_MESSAGE = new ItemType("WORKSTREAM_MESSAGE", true, Searchability.FULL,
            PermissionSystem.TORO) {
        @Override
        public <R> R accept(Visitor<R> visitor) {
            return visitor.visitWorkstreamMessage();
        }
    };
    public static final ItemType SHARE = new ItemType("SHARE", true, Searchability.FULL,
            PermissionSystem.JUST_PERMISSION);
    public static final ItemType ENTITY = new ItemType("ENTITY", true, Searchability.FULL, PermissionSystem.TORO);

    public static final ItemType TENANT = new ItemType("TENANT", true, Searchability.NONE,
            PermissionSystem.JUST_PERMISSION);

    /**
     * Built through valueOf after all constants exist; no constant has this key, so it is an
     * unregistered instance with FULL searchability and JUST_PERMISSION, and its accept calls
     * visit.
     */
    public static final ItemType USER_GROUP = valueOf("USER_GROUP");

    private final String _key;

    private final Searchability _searchability;

    private final PermissionSystem _permissionSystem;

    ItemType(String key) {
        this(key, true);
    }

    private ItemType(String key, boolean staticItemType) {
        this(key, staticItemType, Searchability.FULL, PermissionSystem.JUST_PERMISSION);
    }

    @SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR", justification = "its fine here")
    private ItemType(String key, boolean staticItemType, Searchability searchability,
            PermissionSystem permissionSystem) {
        _key = key;
        _searchability = searchability;
        _permissionSystem = permissionSystem;
        if (staticItemType) {
            // putIfAbsent keeps the first instance registered for a key; a later instance with the
            // same key is not stored.
            STATIC_ITEM_TYPES.putIfAbsent(key, this);
        }
    }

    @Nonnull
    public static ItemType valueOf(String key) {
        // A null key throws NullPointerException here; trimming lets " CHAT " resolve to the CHAT
        // constant, and a key that is blank after trimming is rejected below.
        String t = Preconditions.checkNotNull(key).trim();
        if (t.isEmpty()) {
            throw new IllegalArgumentException("empty item type is not allowed");
        }
        return CACHE.getUnchecked(t);
    }

    /**
     * Default dispatch for every type without an override, including ones made from unknown keys;
     * CONVERSATION, CHAT and WORKSTREAM_MESSAGE override it to call their own visitor methods.
     */
    @Nonnull
    public <R> R accept(final Visitor<R> visitor) {
        return visitor.visit(this);
    }

    @Nonnull
    public String getKey() {
        return _key;
    }

    @Nonnull
    public Searchability getSearchability() {
        return _searchability;
    }

    /**
     * Among the constants only WORKSTREAM_MESSAGE and ENTITY use TORO and return true; instances
     * made from unknown keys return false.
     */
    public boolean usesLegacyPermissions() {
        return _permissionSystem == PermissionSystem.TORO;
    }

    /**
     * Returns the key, matching the name() method of enum constants.
     */
    @Nonnull
    public String name() {
        return getKey();
    }

    /**
     * Compares keys only, so instances with the same key are equal even when their searchability
     * or permission system differ.
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj
                || obj instanceof ItemType
                && Objects.equal(_key, ((ItemType) obj)._key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_key);
    }

    @Override
    public String toString() {
        return _key;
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

    public enum Searchability {
        FULL,
        DOCUMENTS_ONLY,
        NONE
    }

    public enum PermissionSystem {
        TORO,
        JUST_PERMISSION
    }
}
