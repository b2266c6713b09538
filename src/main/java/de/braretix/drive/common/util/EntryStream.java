/*
 * Wraps a stream of Map.Entry so callers can filter and map by key and value as two arguments.
 * Each intermediate call wraps the derived stream in a new EntryStream. The work runs only when
 * map or keys hands out a plain Stream that is then consumed, or when forEach or collect is
 * called. As with any Stream, a chain can be consumed once.
 */
package de.braretix.drive.common.util;

import com.google.common.collect.Multimap;

import java.util.AbstractMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * A stream of key-value entries, with operations on the keys and values (entries may hold {@code null}).
 */
public final class EntryStream<K, V> {

  private final Stream<Map.Entry<K, V>> _entries;

  private EntryStream(Stream<Map.Entry<K, V>> entries) {
    _entries = entries;
  }

  public static <K, V> EntryStream<K, V> from(Map<K, V> map) {
    return new EntryStream<>(map.entrySet().stream());
  }

  public static <K, V> EntryStream<K, V> from(Multimap<K, V> multimap) {
    // One entry per key-value pair, so a key appears as often as it has values.
    return new EntryStream<>(multimap.entries().stream());
  }

  public EntryStream<K, V> filter(BiPredicate<? super K, ? super V> predicate) {
    return new EntryStream<>(_entries.filter(e -> predicate.test(e.getKey(), e.getValue())));
  }

  public EntryStream<K, V> filterKey(Predicate<? super K> predicate) {
    return new EntryStream<>(_entries.filter(e -> predicate.test(e.getKey())));
  }

  public EntryStream<K, V> filterValue(Predicate<? super V> predicate) {
    return new EntryStream<>(_entries.filter(e -> predicate.test(e.getValue())));
  }

  public <K2> EntryStream<K2, V> mapKey(Function<? super K, ? extends K2> function) {
    // Rebuilt entries may repeat keys, e.g. mapKey(String::length) on ("ab",1) and ("cd",2) gives
    // two keys 2, which toImmutableMap then rejects.
    return new EntryStream<>(_entries.map(e -> entry(function.apply(e.getKey()), e.getValue())));
  }

  public <V2> EntryStream<K, V2> mapValue(Function<? super V, ? extends V2> function) {
    return new EntryStream<>(_entries.map(e -> entry(e.getKey(), function.apply(e.getValue()))));
  }

  public <R> Stream<R> map(BiFunction<? super K, ? super V, ? extends R> function) {
    return _entries.map(e -> function.apply(e.getKey(), e.getValue()));
  }

  public Stream<K> keys() {
    return _entries.map(Map.Entry::getKey);
  }

  public void forEach(BiConsumer<? super K, ? super V> consumer) {
    _entries.forEach(e -> consumer.accept(e.getKey(), e.getValue()));
  }

  public <A, R> R collect(Collector<? super Map.Entry<K, V>, A, R> collector) {
    return _entries.collect(collector);
  }

  private static <K, V> Map.Entry<K, V> entry(K key, V value) {
    // An immutable entry that accepts null key and value, so mapped nulls pass through.
    return new AbstractMap.SimpleImmutableEntry<>(key, value);
  }
}
