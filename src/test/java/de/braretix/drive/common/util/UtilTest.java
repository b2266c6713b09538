/*
 * Checks small shared utilities. EntryStream maps, filters and collects key-value pairs from maps
 * and multimaps. FileExtensionSanitizer keeps only ASCII letters and digits. Subclasses of
 * AbstractImmutableEqualsObject compare by class and by the values passed to the base constructor.
 * NullPermeableFunction returns null for null input and still works as a standard Function.
 */
package de.braretix.drive.common.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.drive.common.NullPermeableFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class UtilTest {

  @Test
  void entryStreamMapsAndFiltersKeysAndValues() {
    // ImmutableMap keeps insertion order, so the `containsExactly` checks below can fix the order
    // of the results.
    final ImmutableMap<String, Integer> map = ImmutableMap.of("PROFILE,1", 1, "USER_GROUP,x", 2, "PROFILE,3", 3);
    // keys mapped to null are dropped by a later filter, as ShareBO does
    final ImmutableMap<Long, Integer> profiles = EntryStream.from(map)
        .mapKey(k -> k.startsWith("PROFILE,") ? Long.valueOf(k.substring(8)) : null)
        .filterKey(k -> k != null)
        .filterValue(v -> v > 1)
        .collect(EntryCollectors.toImmutableMap());
    // Trace: "PROFILE,1" maps to key 1 but value 1 fails `v > 1`. "USER_GROUP,x" maps to a null
    // key and is dropped. "PROFILE,3" becomes 3L with value 3, which is all that remains.
    assertThat(profiles).containsExactly(entry(3L, 3));

    // Dropping the entry with value 2 leaves two entries, each joined as "key=value".
    assertThat(EntryStream.from(map).filter((k, v) -> v != 2).map((k, v) -> k + "=" + v))
        .containsExactly("PROFILE,1=1", "PROFILE,3=3");
    // `mapValue` changes values only, so the keys and their order stay as in the source map.
    assertThat(EntryStream.from(map).mapValue(v -> v * 10).keys()).containsExactly("PROFILE,1", "USER_GROUP,x", "PROFILE,3");

    // The multimap has two values under "a", so the streams below must carry each pair, not each
    // key.
    final ImmutableSetMultimap<String, Integer> multimap = ImmutableSetMultimap.of("a", 1, "a", 2, "b", 3);
    // Upper-casing the keys keeps all three pairs, including both values under "A".
    assertThat(EntryStream.from(multimap).mapKey(String::toUpperCase).collect(EntryCollectors.toImmutableSetMultimap()))
        .isEqualTo(ImmutableSetMultimap.of("A", 1, "A", 2, "B", 3));
    final List<String> seen = new ArrayList<>();
    // `forEach` is called once per key-value pair, in the multimap's order.
    EntryStream.from(multimap).forEach((k, v) -> seen.add(k + v));
    assertThat(seen).containsExactly("a1", "a2", "b3");
  }

  @Test
  void fileExtensionKeepsOnlyAsciiLettersAndDigits() {
    assertThat(FileExtensionSanitizer.stripNonAlphanumericContent("pdf")).isEqualTo("pdf");
    assertThat(FileExtensionSanitizer.stripNonAlphanumericContent("Mp4")).isEqualTo("Mp4");
    // Trace: dots, slashes, the space and the semicolon are all dropped, leaving "etcpasswd".
    assertThat(FileExtensionSanitizer.stripNonAlphanumericContent("../../etc/pa ss;wd")).isEqualTo("etcpasswd");
    // The non-ASCII letter is dropped as well, so "täst" becomes "tst".
    assertThat(FileExtensionSanitizer.stripNonAlphanumericContent("täst")).isEqualTo("tst");
    assertThat(FileExtensionSanitizer.stripNonAlphanumericContent("")).isEmpty();
  }

  /**
   * Two subclasses with the same constructor shape, so that a test can show that equal values in
   * different classes are not equal.
   */
  private static final class Pair extends AbstractImmutableEqualsObject {
    Pair(final Object a, final Object b) {
      super(a, b);
    }
  }

  private static final class OtherPair extends AbstractImmutableEqualsObject {
    OtherPair(final Object a, final Object b) {
      super(a, b);
    }
  }

  @Test
  void immutableEqualsObjectsEqualByClassAndValues() {
    assertThat(new Pair("a", 1)).isEqualTo(new Pair("a", 1)).hasSameHashCodeAs(new Pair("a", 1));
    // Objects differ when one value differs or when the class differs.
    assertThat(new Pair("a", 1)).isNotEqualTo(new Pair("a", 2)).isNotEqualTo(new OtherPair("a", 1));
    // Null values are allowed and compare equal to null.
    assertThat(new Pair(null, 1)).isEqualTo(new Pair(null, 1));
  }

  @Test
  void nullPermeableFunctionPassesNullThrough() {
    // For null, the wrapped `String::length` is not called, so no NullPointerException reaches the
    // caller.
    final NullPermeableFunction<String, Integer> length = NullPermeableFunction.wrap(String::length);
    assertThat(length.apply("abc")).isEqualTo(3);
    assertThat(length.apply(null)).isNull();
    // It is passed to `Optional.map` as a Function, so it works wherever a standard function is
    // expected.
    assertThat(Optional.of("ab").map(length)).contains(2);
  }
}
