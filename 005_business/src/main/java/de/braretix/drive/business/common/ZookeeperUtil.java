package de.braretix.drive.business.common;

import com.google.common.base.Charsets;

import java.util.Optional;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for handling Zookeeper caches.
 * 
 */
@ParametersAreNonnullByDefault
public final class ZookeeperUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperUtil.class);

    /**
     * The {} placeholder is filled with the Zookeeper path.
     */
    private static final String ZOOKEEPER_DISCONNECTED_ERROR = "Not connected to zookeeper. Can not create read {}";

    private static final String CACHE_EMPTY_ERROR = "Can not read {}. Cache is empty";

    private ZookeeperUtil() {
    }

    /**
     * Creates a {@link NodeCache} object for a particular path in Zookeeper,
     * initializes and starts it. If there is a problem during this initialization
     * procedure, this problem will be logged and <code>null</code> will be
     * returned.
     * 
     * @param zookeeperClient
     *            zookeeper client (may be <code>null</code>)
     * @param path
     *            path in Zookeeper to watch
     * @return a NodeCache object initialized and started for the particular path
     *         (or <code>null</code>, if it could not be initialized and started)
     */
    @CheckForNull
    public static NodeCache createNodeCache(@Nullable CuratorFramework zookeeperClient, String path) {
        // A missing client gives a null cache without logging, so every caller must handle null.
        if (zookeeperClient == null) {
            return null;
        }
        NodeCache keyCache = new NodeCache(zookeeperClient, path);
        try {
            // Curator's plain start() does not wait for the first read. Until data arrives,
            // getCurrentData is null and readers fall back to their defaults.
            keyCache.start();
            return keyCache;
        } catch (Exception e) {
            LOG.error(
                    "Could not initialize " + path
                            + " cache",
                    e);
            return null;
        }
    }

    /**
     * Extracts the value of a node in Zookeeper and converts it to a String.
     * <p>
     * This method does not throw any exceptions, if it cannot get the value of an
     * NodeCache and the underlying object is still <code>null</code>, then it has
     * not been initialized properly in the first place.
     * 
     * @param path
     *            path in Zookeeper that is watched by the given NodeCache
     * @param cache
     *            NodeCache instance to get the value from (may be
     *            <code>null</code>)
     * @return the value as a String or absent, if it could not be extracted
     */
    @Nonnull
    public static Optional<String> getStringFromNodeCache(String path, @Nullable NodeCache cache) {
        // Three cases yield empty: no cache, no data cached yet or node absent, and a node without
        // data. Each one logs a warning on every read.
        if (cache == null) {
            LOG.warn(ZOOKEEPER_DISCONNECTED_ERROR, path);
            return Optional.empty();
        }

        ChildData currentData = cache.getCurrentData();
        if (currentData == null) {
            LOG.warn(CACHE_EMPTY_ERROR, path);
            return Optional.empty();
        }

        byte[] bytes = currentData.getData();
        if (bytes == null) {
            LOG.warn(CACHE_EMPTY_ERROR, path);
            return Optional.empty();
        }

        // Node bytes are decoded as UTF-8.
        return Optional.of(new String(bytes, Charsets.UTF_8));
    }

    /**
     * Extracts the value of a node in Zookeeper and converts it to a boolean value.
     * <p>
     * This method does not throw any exceptions, if it cannot get the value of an
     * NodeCache and the underlying object is still <code>null</code>, then it has
     * not been initialized properly in the first place.
     * 
     * @param path
     *            path in Zookeeper that is watched by the given NodeCache
     * @param cache
     *            NodeCache instance to get the value from (may be
     *            <code>null</code>)
     * @param defaultValue
     *            value returned if the boolean could not be determined properly
     * @return the value of the Zookeeper node as boolean or <code>default</code>,
     *         if it could not be extracted
     */
    public static boolean getBooleanFromNodeCache(String path, @Nullable NodeCache cache, boolean defaultValue) {
        Optional<String> value = getStringFromNodeCache(path, cache);
        if (!value.isPresent()) {
            return defaultValue;
        }

        // A value that is present but not "true" gives false, not defaultValue. For example, "
        // true" with a leading space reads as false.
        return Boolean.parseBoolean(value.get());
    }

}
