/*
 * Builds and parses item ids of the form TYPE,value. The full string is kept in the StringId
 * superclass, along with the parsed type and the text after the first comma. Public constructors
 * either compose the string from a type and a number or UUID, or parse a given string, and all of
 * them end in the private constructor, which derives the value part. valueOf is the lenient entry
 * point that returns null instead of throwing.
 */
package de.braretix.drive.common.item.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;

import de.braretix.drive.common.NullPermeableFunction;
import de.braretix.drive.common.model.LongId;
import de.braretix.drive.common.model.StringId;

import java.util.UUID;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * ID for an item. Consists of a string (like
 * "CHAT_ASSET,194ffa89-72f3-4dee-b894-f84657261b62") that encodes both the item type
 * and the object's ID.
 */
@ParametersAreNonnullByDefault
public class ItemId extends StringId {

	public static final Function<ItemId, ItemType> GET_TYPE = new NullPermeableFunction<ItemId, ItemType>() {

		@Override
		protected ItemType applySafe(ItemId input) {
			return input.getType();
		}
	};

	private static final char SEPERATOR = ',';

	private final ItemType _type;
	private final String _value;

	public ItemId(ItemType type, long id) {
		// For example, POST and 7 give "POST,7" with value "7".
		this(type, type.name() + SEPERATOR + id);
	}

	public ItemId(ItemType type, LongId id) {
		this(type, id.getId());
	}

	public ItemId(ItemType type, UUID id) {
		this(type, type.name() + SEPERATOR + id.toString());
	}

	public ItemId(String id) {
		// The type is parsed before the value. An unknown prefix becomes a new non-static ItemType
		// through ItemType.valueOf.
		this(parseType(id), id);
	}

	private ItemId(ItemType type, String id) {
		super(id);
		_type = type;
		_value = parseValue(id);
	}

	@CheckForNull
	public static ItemId valueOf(@Nullable String id) {
		if (id == null) {
			return null;
		}
		try {
			// Any RuntimeException from parsing, such as one caused by a missing comma or an empty
			// type, is turned into null.
			return new ItemId(id);
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	@Nonnull
	@VisibleForTesting
	static String parseValue(String id) {
		final int i = id.indexOf(SEPERATOR);
		if (i < 0) {
			throw new IllegalArgumentException("no ',' found");
		}
		// Only the first comma splits the string, so "SHARE,a,b" gives the value "a,b".
		return id.substring(i + 1);
	}

	@Nonnull
	@VisibleForTesting
	static ItemType parseType(String id) {
		return ItemType.valueOf(id.substring(0, id.indexOf(SEPERATOR)));
	}

	@Nonnull
	public ItemType getType() {
		return _type;
	}

	@Nonnull
	public String getValue() {
		return _value;
	}

}
