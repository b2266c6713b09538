package de.braretix.drive.business.common;

import java.io.IOException;

import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PreDestroy;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Manages configuration values stored in Zookeeper. The values are stored in
 * Zookeeper and are {@link Watcher watch}ed in order to provide accessor
 * methods that will reflect changes to the stored configuration values.
 * 
 */
@ParametersAreNonnullByDefault
@Service
public class ZookeeperConfigurationService {

    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperConfigurationService.class);

    private static final String RE_INDEX_SEARCH_ON_UPDATE = "/just/config/common/reIndexSearchOnUpdate";

    private final NodeCache _reIndexSearchOnUpdate;

    /**
     * Constructor.
     * 
     * @param zookeeperClient
     *            zookeeper client
     */
    @Autowired
    public ZookeeperConfigurationService(CuratorFramework zookeeperClient) {
        // Null when there is no client or the cache could not be started. destroy and the getter
        // both accept null.
        _reIndexSearchOnUpdate = ZookeeperUtil.createNodeCache(zookeeperClient, RE_INDEX_SEARCH_ON_UPDATE);
    }

    /**
     * Cleanly destructs all connections with Zookeeper.
     */
    @PreDestroy
    public void destroy() {
        // the cache is null if it could not be created
        if (_reIndexSearchOnUpdate == null) {
            return;
        }
        try {
            // A close failure is only logged, so shutdown of the remaining beans continues.
            _reIndexSearchOnUpdate.close();
        } catch (IOException e) {
            LOG.warn("Error when closing NodeCache instance.", e);
        }
    }

    /**
     * Gets the value of "reIndexSearchOnUpdate" in Zookeeper.
     * 
     * @return value of "reIndexSearchOnUpdate" in Zookeeper (defaults to true if
     *         not set in Zookeeper).
     */
    public boolean shouldReIndexSearchOnUpdate() {
        // The default here is true, unlike the feature toggles, so reindexing keeps running when
        // Zookeeper is unreachable or the node is empty. Any stored text other than "true"
        // (ignoring case) turns it off.
        return ZookeeperUtil.getBooleanFromNodeCache(RE_INDEX_SEARCH_ON_UPDATE, _reIndexSearchOnUpdate, true);
    }

}
