/*
 * Collectors that turn streams of map entries into immutable Guava maps.
 */
package de.braretix.drive.common.util;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSetMultimap;

import java.util.Map;
import java.util.stream.Collector;

/** Collectors of key-value entries, as an {@link EntryStream} yields them. */
public final class EntryCollectors {

  private EntryCollectors() {
  }

  public static <K, V> Collector<Map.Entry<K, V>, ?, ImmutableMap<K, V>> toImmutableMap() {
    // Collecting throws on a duplicate key or a null key or value, as Guava's collector does.
    return ImmutableMap.toImmutableMap(Map.Entry::getKey, Map.Entry::getValue);
  }

  public static <K, V> Collector<Map.Entry<K, V>, ?, ImmutableSetMultimap<K, V>> toImmutableSetMultimap() {
    // Repeated key-value pairs collapse into one; nulls are rejected.
    return ImmutableSetMultimap.toImmutableSetMultimap(Map.Entry::getKey, Map.Entry::getValue);
  }
}
