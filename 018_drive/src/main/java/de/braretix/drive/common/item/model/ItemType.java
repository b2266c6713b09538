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
 * Enum-like set of item types. Unknown keys are turned into new, non-static
 * item types on lookup.
 */
@ParametersAreNonnullByDefault
public class ItemType {

	/**
	 * Visitor for a {@link ItemType}.
	 *
	 * @param <R> result type of the visitor
	 */
	public interface Visitor<R> {
		/**
		 * Visitors that don't override this fall back to visit(itemType). visitChat has no default
		 * and must always be implemented.
		 */
		@Nonnull
		default R visitConversation() {
			return visit(CONVERSATION);
		}

		@Nonnull
		R visitChat();

		@Nonnull
		R visit(@Nonnull ItemType itemType);

		@Nonnull
		default R visitWorkstreamMessage() {
			return visit(WORKSTREAM_MESSAGE);
		}
	}

	/**
	 * Defines the level of indexing for objects of this {@link ItemType}.
	 */
	public enum Searchability {
		/**
		 * Full search
		 */
		FULL,
		/**
		 * Only documents are searchable
		 */
		DOCUMENTS_ONLY,
		/**
		 * No search
		 */
		NONE
	}

	/**
	 * Specifies which permission system is used for items of this type.
	 */
	public enum PermissionSystem {
		/**
		 * Legacy permissions
		 */
		TORO,
		/**
		 * Permission system based on JustPermission
		 */
		JUST_PERMISSION
	}

	/**
	 * Both maps must be declared above the constants. Static initialisation runs in source order,
	 * and the constructors and USER_GROUP use them.
	 */
	private static final ConcurrentMap<String, ItemType> STATIC_ITEM_TYPES = new ConcurrentHashMap<String, ItemType>();

	private static final LoadingCache<String, ItemType> CACHE = CacheBuilder.newBuilder().build(new CacheLoader<String, ItemType>() {
		@Override
		public ItemType load(final String key) {
			final ItemType result = STATIC_ITEM_TYPES.get(key);
			// Static types are returned as registered. Any other key gets a new non-static type
			// with FULL searchability and JUST_PERMISSION. It is cached, so later lookups return
			// the same instance, and no eviction is configured.
			return result != null ? result : new ItemType(key, false);
		}
	});

	/**
	 * Conversation type
	 */
	public static final ItemType CONVERSATION = new ItemType("CONVERSATION", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION) {
		@Override
		public <R> R accept(final Visitor<R> visitor) {
			return visitor.visitConversation();
		}
	};

	/**
	 * Chat type
	 */
	public static final ItemType CHAT = new ItemType("CHAT", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION) {
		@Override
		public <R> R accept(final Visitor<R> visitor) {
			return visitor.visitChat();
		}
	};

	/**
	 * Item type for posts, only documents are searchable
	 */
	public static final ItemType POST = new ItemType("POST", true, Searchability.DOCUMENTS_ONLY,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * Item type for comments
	 */
	public static final ItemType COMMENT = new ItemType("COMMENT", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * Item type for wiki wrapper
	 */
	public static final ItemType WIKI_WIKI = new ItemType("WIKI_WIKI", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * Item type for wiki articles
	 */
	public static final ItemType WIKI_ARTICLE = new ItemType("WIKI_ARTICLE", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * Workstream message items, using legacy permissions
	 */
	public static final ItemType WORKSTREAM_MESSAGE = new ItemType("WORKSTREAM_MESSAGE", true, Searchability.NONE,
			PermissionSystem.TORO) {
		@Override
		public <R> R accept(final Visitor<R> visitor) {
			return visitor.visitWorkstreamMessage();
		}
	};

	/**
	 * Item type for chat_asset item
	 */
	public static final ItemType CHAT_ASSET = new ItemType("CHAT_ASSET", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * Item for content sharing
	 */
	public static final ItemType SHARE = new ItemType("SHARE", true, Searchability.FULL,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * Item for entities, using legacy permissions
	 */
	public static final ItemType ENTITY = new ItemType("ENTITY", true, Searchability.NONE, PermissionSystem.TORO);

	/**
	 * Items for tenant infos
	 */
	public static final ItemType TENANT = new ItemType("TENANT", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * The platform itself, as the target of uploads that belong to no item
	 */
	public static final ItemType PLATFORM = new ItemType("PLATFORM", true, Searchability.NONE,
			PermissionSystem.JUST_PERMISSION);

	/**
	 * Items for usergroups
	 */
	public static final ItemType USER_GROUP = ItemType.valueOf("USER_GROUP");

	private final String _key;
	private final Searchability _searchability;
	private final PermissionSystem _permissionSystem;

	/**
	 * Registers a static type with FULL searchability and JUST_PERMISSION.
	 */
	ItemType(final String key) {
		this(key, true);
	}

	private ItemType(final String key, final boolean staticItemType) {
		this(key, staticItemType, Searchability.FULL, PermissionSystem.JUST_PERMISSION);
	}

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR", justification = "its fine here")
	private ItemType(final String key, final boolean staticItemType, final Searchability searchability,
			final PermissionSystem permissionSystem) {
		_key = key;
		_searchability = searchability;
		_permissionSystem = permissionSystem;

		if (staticItemType) {
			// The first registration of a key wins. If valueOf already cached a key as non-static,
			// registering it later does not change what valueOf returns.
			STATIC_ITEM_TYPES.putIfAbsent(key, this);
		}
	}

	@Nonnull
	public static ItemType valueOf(final String key) {
		// Null fails here. Surrounding whitespace is ignored, so " CHAT " resolves to CHAT.
		final String t = Preconditions.checkNotNull(key).trim();
		if (t.isEmpty()) {
			throw new IllegalArgumentException("empty item type is not allowed");
		}

		return CACHE.getUnchecked(t);
	}

	@Nonnull
	public <R> R accept(final Visitor<R> visitor) {
		// Types without an override, including every non-static type, go to the generic visit.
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

	public boolean usesLegacyPermissions() {
		// Only TORO counts as legacy; every other permission system does not.
		return _permissionSystem == PermissionSystem.TORO;
	}

	/** for Enum compatibility */
	@Nonnull
	public String name() {
		return getKey();
	}

	@Override
	public boolean equals(final Object obj) {
		// Compares by key only, using instanceof because several constants are anonymous
		// subclasses. A constant and any other ItemType with the same key are equal.
		return (this == obj)
				|| (((obj instanceof ItemType)) && Objects.equal(_key, ((ItemType) obj)._key));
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
