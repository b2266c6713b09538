/*
 * Answers the public-links query from a fixed ZooKeeper node through a Curator NodeCache built by
 * ZookeeperUtil. The constructor wraps that node path in a Toggle, and each query asks the Toggle
 * to read the cached node data as a boolean.
 */
package de.braretix.drive.business.common;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class FeatureToggleProviderImpl implements FeatureToggleProvider {

    /**
     * Pairs a node path with its cache; the path is kept so the helper can name the node it reads.
     */
    @ParametersAreNonnullByDefault
    private static class Toggle {

        private final NodeCache _nodeCache;
        private final String _path;

        Toggle(final CuratorFramework zookeeperClient, final String path) {
            _path = path;
            _nodeCache = ZookeeperUtil.createNodeCache(zookeeperClient, path);
        }

        boolean isEnabled() {
            // Each call reads the cache afresh, so a changed node value can take effect without
            // rebuilding the bean; false is what the helper is given as the default.
            return ZookeeperUtil.getBooleanFromNodeCache(_path, _nodeCache, false);
        }
    }

    private final Toggle _publicLinksEnabledToggle;

    @Autowired
    public FeatureToggleProviderImpl(final CuratorFramework zookeeperClient) {
        _publicLinksEnabledToggle = new Toggle(zookeeperClient, "/just/config/just/drive/publicLinksEnabled");
    }


    @Override
    public boolean isPublicLinksEnabled() {
        return _publicLinksEnabledToggle.isEnabled();
    }

}
