/*
 * Checks that an ItemId is a type and a value joined by the first comma, and that it parses and
 * prints both ways with value equality. It also checks how malformed strings are handled:
 * `valueOf` returns null and `parseValue` throws. On the ItemType side it checks interning of
 * known and unknown keys, the legacy-permissions flag, and the visitor that gives chats their own
 * callback.
 */
package de.braretix.drive.common.item.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ItemIdTest {

  private static final UUID ID = UUID.fromString("194ffa89-72f3-4dee-b894-f84657261b62");

  @Test
  void idIsTypeCommaValueBothWays() {
    // The string constructor splits at the comma into the type constant and the value text.
    final ItemId parsed = new ItemId("CHAT_ASSET," + ID);
    assertThat(parsed.getType()).isSameAs(ItemType.CHAT_ASSET);
    assertThat(parsed.getValue()).isEqualTo(ID.toString());
    assertThat(parsed).isEqualTo(new ItemId(ItemType.CHAT_ASSET, ID)).hasSameHashCodeAs(new ItemId(ItemType.CHAT_ASSET, ID));
    // A long value prints in decimal after the type key: PLATFORM and 0 give "PLATFORM,0".
    assertThat(new ItemId(ItemType.PLATFORM, 0L).getId()).isEqualTo("PLATFORM,0");
    // only the first comma separates
    assertThat(new ItemId("SHARE,a,b").getValue()).isEqualTo("a,b");
  }

  @Test
  void malformedIdsAreRejected() {
    // `valueOf` returns null for a null string, for a string without a comma, and for an empty
    // type before the comma. `parseValue` on a string without a comma throws
    // IllegalArgumentException.
    assertThat(ItemId.valueOf(null)).isNull();
    assertThat(ItemId.valueOf("no-separator")).isNull();
    assertThat(ItemId.valueOf(",value")).isNull();
    assertThatThrownBy(() -> ItemId.parseValue("SHARE")).isInstanceOf(IllegalArgumentException.class);
  }

  @Test
  void knownTypesAreTheConstantsAndUnknownOnesAreKept() {
    assertThat(ItemType.valueOf("PLATFORM")).isSameAs(ItemType.PLATFORM);
    // `==` holds, so parsing returns the very constant and not an equal copy.
    assertThat(new ItemId("PLATFORM,0").getType() == ItemType.PLATFORM).isTrue();
    // An unknown key yields the same instance on every lookup, and parsing it out of an id gives
    // that instance too.
    assertThat(ItemType.valueOf("SOMETHING_NEW")).isSameAs(ItemType.valueOf("SOMETHING_NEW"))
        .isEqualTo(ItemId.parseType("SOMETHING_NEW,1"));
    assertThat(ItemType.WORKSTREAM_MESSAGE.usesLegacyPermissions()).isTrue();
    assertThat(ItemType.SHARE.usesLegacyPermissions()).isFalse();
  }

  @Test
  void visitorSeparatesChatFromTheOtherTypes() {
    // Only CHAT reaches `visitChat`. Every other type, including CONVERSATION and
    // WORKSTREAM_MESSAGE, falls to `visit` and here returns its key.
    final ItemType.Visitor<String> visitor = new ItemType.Visitor<>() {
      @Override
      public String visitChat() {
        return "chat";
      }

      @Override
      public String visit(final ItemType itemType) {
        return itemType.getKey();
      }
    };
    assertThat(ItemType.CHAT.accept(visitor)).isEqualTo("chat");
    assertThat(ItemType.CONVERSATION.accept(visitor)).isEqualTo("CONVERSATION");
    assertThat(ItemType.WORKSTREAM_MESSAGE.accept(visitor)).isEqualTo("WORKSTREAM_MESSAGE");
    assertThat(ItemType.SHARE.accept(visitor)).isEqualTo("SHARE");
  }
}
