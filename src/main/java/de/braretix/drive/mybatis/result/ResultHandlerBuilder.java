/*
 * Splits an id set into partitions through InternalDAOSupport.partition and runs the given query
 * once per partition. Every row of every partition is fed into one Guava collector, so the caller
 * gets a single immutable list, set, map, multimap, bimap or table. Map-shaped results read each
 * row as a map and take its key, value, row or col entry. projection() and index() return small
 * builder objects that end in a query call using the same collect step.
 */
package de.braretix.drive.mybatis.result;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.ImmutableTable;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Runs a query for each partition of the ids and collects the results of all partitions.
 * Map-like results are read from the "key"/"value" (tables: "row"/"col"/"value") properties of the result maps.
 */
public final class ResultHandlerBuilder<ID> {

	private final InternalDAOSupport _daoSupport;
	private final Set<? extends ID> _ids;

	public ResultHandlerBuilder(final InternalDAOSupport daoSupport, final Set<? extends ID> ids) {
		_daoSupport = daoSupport;
		_ids = ids;
	}

	/**
	 * Reads one named entry of a result row. The cast is unchecked, so a value of the wrong type
	 * only fails where the caller uses it.
	 */
	@SuppressWarnings("unchecked")
	private static <T> Function<Map<String, Object>, T> property(final String name) {
		return result -> (T) result.get(name);
	}

	/**
	 * Drives the collector by hand instead of through a stream. One container is created, each
	 * result object of each partition is added through the accumulator, and the finisher builds
	 * the immutable result once, after partition returns.
	 */
	private <T, A, R> R collect(final Query<ID, T> query, final Collector<? super T, A, R> collector) {
		final A container = collector.supplier().get();
		_daoSupport.<ID>partition(_ids, ids -> query.query(
				context -> collector.accumulator().accept(container, context.getResultObject()), ids));
		return collector.finisher().apply(container);
	}

	public void noResult(final NoResultQuery<ID> query) {
		_daoSupport.partition(_ids, query);
	}

	public <T> ImmutableList<T> asList(final Query<ID, T> query) {
		return collect(query, ImmutableList.toImmutableList());
	}

	public <T> ImmutableSet<T> asSet(final Query<ID, T> query) {
		return collect(query, ImmutableSet.toImmutableSet());
	}

	public <K, V> ImmutableMap<K, V> asMap(final Query<ID, Map<String, Object>> query) {
		// Guava's map collector throws IllegalArgumentException when two rows across all
		// partitions share a key. It throws NullPointerException for a null key or value.
		return collect(query, ImmutableMap.toImmutableMap(property("key"), property("value")));
	}

	public <K, V> ImmutableSetMultimap<K, V> asSetMultimap(final Query<ID, Map<String, Object>> query) {
		// Unlike the map, a set multimap keeps every distinct value per key and silently drops
		// repeated key/value pairs.
		return collect(query, ImmutableSetMultimap.toImmutableSetMultimap(property("key"), property("value")));
	}

	public <R, C, V> ImmutableTable<R, C, V> asTable(final Query<ID, Map<String, Object>> query) {
		return collect(query, ImmutableTable.toImmutableTable(property("row"), property("col"), property("value")));
	}

	/**
	 * key/value results as a bimap: {@code projection().asBiMap().query(query)}
	 */
	public Projection projection() {
		return new Projection();
	}

	/**
	 * results indexed by the key function: {@code index(f).asMap().query(query)} or {@code .asListMultimap()}
	 */
	public <K, T> Index<K, T> index(final Function<? super T, ? extends K> keyFunction) {
		return new Index<>(keyFunction);
	}

	public final class Projection {
		/**
		 * Returns the same object, so the call reads as projection().asBiMap().query(...).
		 */
		public Projection asBiMap() {
			return this;
		}

		public <K, V> ImmutableBiMap<K, V> query(final Query<ID, Map<String, Object>> query) {
			// A bimap fails on a repeated value as well as on a repeated key.
			return collect(query, ImmutableBiMap.toImmutableBiMap(property("key"), property("value")));
		}
	}

	public final class Index<K, T> {
		private final Function<? super T, ? extends K> _key;

		Index(final Function<? super T, ? extends K> key) {
			_key = key;
		}

		public IndexedMap<K, T> asMap() {
			return new IndexedMap<>(_key);
		}

		public IndexedListMultimap<K, T> asListMultimap() {
			return new IndexedListMultimap<>(_key);
		}
	}

	public final class IndexedMap<K, T> {
		private final Function<? super T, ? extends K> _key;

		IndexedMap(final Function<? super T, ? extends K> key) {
			_key = key;
		}

		public <R extends T> ImmutableMap<K, R> query(final Query<ID, R> query) {
			// Each result is the value under the key the function gives it. Two results with the
			// same key make the collector throw, whereas asListMultimap keeps both in the order
			// they arrive.
			return collect(query, ImmutableMap.toImmutableMap(_key, Function.<R>identity()));
		}
	}

	public final class IndexedListMultimap<K, T> {
		private final Function<? super T, ? extends K> _key;

		IndexedListMultimap(final Function<? super T, ? extends K> key) {
			_key = key;
		}

		public <R extends T> ImmutableListMultimap<K, R> query(final Query<ID, R> query) {
			return collect(query, ImmutableListMultimap.toImmutableListMultimap(_key, Function.<R>identity()));
		}
	}
}
