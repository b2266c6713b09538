package de.braretix.drive.business.common;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to coordinate deferred, batched retrieving of data. This is the method:
 * <ol>
 * <li>Create and instance of this class, giving an "onLoad" function that
 * accepts a set of keys and returns their values
 * <li>Add active keys to missing using
 * {@link #addMissing(Object)}/{@link #addMissing(Iterable)}
 * <li>Call {@link #get(Object)}/{@link #get(Set)} to perform on-demand
 * retrieving of values.
 * </ol>
 * 
 */
@ParametersAreNonnullByDefault
public final class CachingMapLoader<K, V> implements Function<K, V> {

    private static final Logger LOG = LoggerFactory.getLogger(CachingMapLoader.class);

    /**
     * Every loaded value stays in this map for the loader's lifetime. Nothing here evicts entries.
     * The collections are unsynchronized, so concurrent callers need their own locking.
     */
    private final HashMap<K, V> _cache;

    /**
     * Holds the keys queued for the next batch load. After a load it is replaced with a new set
     * rather than cleared, so the set handed to the load function is never modified afterwards.
     */
    private HashSet<K> _missing;

    /**
     * Keys that were already queued and moved out of _missing. addMissing skips these, so each key
     * goes to the load function at most once. A key the function returned no value for is not
     * retried.
     */
    private final HashSet<K> _loadedKeys;

    private final Function<? super Set<K>, ? extends Map<? extends K, ? extends V>> _loadFunction;

    private Logger _log;

    /**
     * Lets tests supply their own logger so the "not added before get" error can be checked.
     */
    @VisibleForTesting
    CachingMapLoader(Function<? super Set<K>, ? extends Map<? extends K, ? extends V>> loadFunction, Logger log) {
        _cache = new HashMap<K, V>();
        _missing = new HashSet<K>();
        _loadedKeys = new HashSet<K>();
        _loadFunction = loadFunction;
        _log = log;
    }

    /**
     * Constructor.
     * 
     * @param loadFunction
     *            Function to load values from keys.
     */
    public CachingMapLoader(Function<? super Set<K>, ? extends Map<? extends K, ? extends V>> loadFunction) {
        this(loadFunction, LOG);
    }

    /**
     * Get multiple values and load them if necessary.
     * 
     * @param keys
     *            a set of keys that were previously added to missing
     * @return a map of the keys, their values, and "null" for keys that are not
     *         in the map.
     */
    @Nonnull
    public Map<K, V> get(Set<? extends K> keys) {
        checkMissingAndUpdate(keys);
        // Keys without a loaded value are left out of the result rather than mapped to null. The
        // map is a live view of _cache, so values loaded later for these keys appear in it.
        return Collections.unmodifiableMap(Maps.filterKeys(_cache, Predicates.in(keys)));
    }

    /**
     * Get a single value. If needed, this is retrieved on demand.
     * 
     * @param key
     *            key previously added as missing
     * @return value
     */
    @CheckForNull
    public V get(K key) {
        checkMissingAndUpdate(ImmutableSet.of(key));
        // Null when the load function returned no entry for the key.
        return _cache.get(key);
    }

    private void checkMissingAndUpdate(Set<? extends K> keys) {
        // Pending keys count as announced, so only keys never passed to addMissing reach the error
        // branch below.
        _loadedKeys.addAll(_missing);
        Sets.SetView<? extends K> difference = Sets.difference(keys, _loadedKeys);
        if (!difference.isEmpty()) {
            // Unannounced keys are still loaded rather than rejected. The stack trace points at
            // the caller, and the message lists the whole requested set, not only the unannounced
            // keys.
            _log.error("keys were not added to the loader before calling get: " + keys, new IllegalStateException());
            _missing.addAll(difference);
            _loadedKeys.addAll(keys);
        }
        if (!_missing.isEmpty()) {
            // One call loads every pending key, including keys this get did not ask for. Example:
            // addMissing(a, b, c) then get(a) loads a, b and c together, and a later get(b) calls
            // the load function not at all.
            _cache.putAll(_loadFunction.apply(_missing));
            _missing = new HashSet<K>();
        }
    }

    /**
     * Add a key to the missing set. Use this method in your business code if there
     * is a chance that the key was not yet loaded.
     * 
     * @param key
     *            key to load
     */
    public void addMissing(K key) {
        // Keys already loaded, or already queued, are not added again.
        if (!_loadedKeys.contains(key)) {
            _missing.add(key);
        }
    }

    /**
     * Add keys to the missing set. Use this method in your business code if there
     * is a chance that the keys were not yet loaded.
     * 
     * @param keys
     *            keys to load
     */
    public void addMissing(Iterable<? extends K> keys) {
        for (K key : keys) {
            addMissing(key);
        }
    }

    /**
     * Returns an object for <code>input</code> using <code>this</code> function.
     *
     * @param input
     *            key.
     * @return Value.
     */
    @Override
    public V apply(K input) {
        // Null input returns null without loading, because ImmutableSet.of rejects null elements.
        return input != null ? get(input) : null;
    }

}
