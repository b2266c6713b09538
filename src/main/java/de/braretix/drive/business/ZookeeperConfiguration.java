/*
 * Makes the single Curator ZooKeeper client, which Spring starts after creating it and closes on
 * shutdown.
 */
package de.braretix.drive.business;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The ZooKeeper client of the item locks, feature toggles and settings nodes.
 */
@Configuration
public class ZookeeperConfiguration {

    @Bean(initMethod = "start", destroyMethod = "close")
    public CuratorFramework curatorFramework(@Value("${just.drive.zookeeper.connectString}") final String connectString) {
        // Failed operations are retried up to 3 times with exponential backoff from a 1000 ms base
        // sleep.
        return CuratorFrameworkFactory.newClient(connectString, new ExponentialBackoffRetry(1000, 3));
    }
}
