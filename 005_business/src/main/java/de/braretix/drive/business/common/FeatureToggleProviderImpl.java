/*
 * Answers feature-toggle queries by reading boolean nodes from Zookeeper. The constructor builds
 * one Toggle per node path, each holding a started NodeCache, and each query reads that cache
 * again on every call, so changes in Zookeeper show up without a restart.
 */
package de.braretix.drive.business.common;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Default implementation of {@link FeatureToggleProvider}.
 * 
 */
@Service
@ParametersAreNonnullByDefault
public class FeatureToggleProviderImpl implements FeatureToggleProvider {

    private final Toggle _publicLinksEnabled;

    private final Toggle _peopleUserGroupsEnabled;

    private final Toggle _videoConversionEnabled;

    /**
     * Pairs a node path with its cache; the path is only used to name the node in log messages
     * when a read fails.
     */
    @ParametersAreNonnullByDefault
    static class Toggle {

        private final NodeCache _nodeCache;

        private final String _path;

        Toggle(CuratorFramework zookeeperClient, String path) {
            _path = path;
            // The cache is null if the client is null or starting it threw; isEnabled then reports
            // false.
            _nodeCache = ZookeeperUtil.createNodeCache(zookeeperClient, path);
        }

        boolean isEnabled() {
            // Returns false when the cache, its data or its bytes are missing. Otherwise the UTF-8
            // text is parsed, so only "true" in any letter case enables the feature; "yes" or "1"
            // yields false.
            return ZookeeperUtil.getBooleanFromNodeCache(_path, _nodeCache, false);
        }

    }

    /**
     * Constructor.
     * 
     * @param zookeeperClient
     *            zookeeper client
     */
    @Autowired
    public FeatureToggleProviderImpl(CuratorFramework zookeeperClient) {
        _publicLinksEnabled = new Toggle(zookeeperClient, "/just/drive/publicLinksEnabled");
        _peopleUserGroupsEnabled = new Toggle(zookeeperClient, "/just/config/common/features/people/groupsEnabled");
        _videoConversionEnabled = new Toggle(zookeeperClient, "/just/config/common/features/judo/videoConversionEnabled");
    }

    @Override
    public boolean isPublicLinksEnabled() {
        return _publicLinksEnabled.isEnabled();
    }

    @Override
    public boolean isPeopleUserGroupsEnabled() {
        return _peopleUserGroupsEnabled.isEnabled();
    }

    @Override
    public boolean isVideoConversionEnabled() {
        return _videoConversionEnabled.isEnabled();
    }
}
