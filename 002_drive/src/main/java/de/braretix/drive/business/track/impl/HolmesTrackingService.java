/*
 * Sends tracking events to a Holmes HTTP endpoint without blocking callers. Each event is built on
 * a pool thread into JSON from the parameters plus action, type and a version field. That JSON is
 * URL-encoded into the t query parameter of a GET against the domain prefix read from a ZooKeeper
 * node cache. Failures are only logged and never returned to the caller.
 */
package de.braretix.drive.business.track.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import de.braretix.drive.business.common.ZookeeperUtil;
import de.braretix.drive.business.track.TrackingService;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@ParametersAreNonnullByDefault
@Service
public class HolmesTrackingService implements TrackingService {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final Logger LOGGER = LoggerFactory.getLogger(HolmesTrackingService.class);

    private static final String SYSTEM_DOMAIN_PREFIX_PATH = "/just/config/just/common/system/domainprefix";

    private final ExecutorService _trackExecutor;

    private final NodeCache _systemDomainPrefixCache;

    @Autowired
    public HolmesTrackingService(final CuratorFramework zookeeperClient) {
        // Ten fixed threads bound how many tracking requests run at once, and further events wait
        // in the executor's queue. The name format makes these threads easy to spot in thread
        // dumps.
        _trackExecutor = Executors.newFixedThreadPool(10,
        new ThreadFactoryBuilder().setNameFormat("HolmesTrackingService-track-%d").build());
        _systemDomainPrefixCache = ZookeeperUtil.createNodeCache(zookeeperClient, SYSTEM_DOMAIN_PREFIX_PATH);
    }

    @Override
    public void track(final TrackingAction action, final TrackingType type, final String key, final String value) {
        // Guava's ImmutableMap.of rejects a null key or value, so this overload throws before
        // anything is queued.
        track(action, type, ImmutableMap.of(key, value));
    }

    @Override
    public void track(final TrackingAction action, final TrackingType type,
                      final ImmutableMap<String, String> params) {
        // The caller returns at once, and all JSON building and HTTP work happens on a pool
        // thread.
        _trackExecutor.execute(() -> {

            ObjectNode trackingObject = OBJECT_MAPPER.createObjectNode();

            for (Map.Entry<String, String> param : params.entrySet()) {
                trackingObject.set(param.getKey(), TextNode.valueOf(param.getValue()));
            }

            // These fields are set after the caller's parameters, so they win. For example, a
            // params entry "action"="X" is replaced by the enum name, such as DOWNLOAD.
            trackingObject.set("action", TextNode.valueOf(action.name()));
            trackingObject.set("type", TextNode.valueOf(type.name()));
            trackingObject.set("jucoVersion", TextNode.valueOf("24.8.8-4140"));

            CloseableHttpResponse holmesResponse = null;
            try {
                // The whole JSON text is URL-encoded as UTF-8 so it can travel as the single query
                // value t.
                final String encodedTrackingObject =
                URLEncoder.encode(OBJECT_MAPPER.writeValueAsString(trackingObject), Charsets.UTF_8.name());

                final CloseableHttpClient httpClient = HttpClientBuilder.create().setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
                // The domain prefix is read from the cache for every event. When it is absent, the
                // empty string leaves a bare path such as /holmes/track?t=....
                holmesResponse = httpClient.execute(new HttpGet(ZookeeperUtil.getStringFromNodeCache(SYSTEM_DOMAIN_PREFIX_PATH, _systemDomainPrefixCache).orElse("") + "/holmes/track?t=" + encodedTrackingObject));

                final int statusCode = holmesResponse.getStatusLine().getStatusCode();
                
                // Only 204 No Content counts as success; any other status is logged and the event
                // is dropped.
                if (statusCode != 204) {
                    LOGGER.error("Could not send tracking event. HTTP status is " + statusCode);
                }
            } catch (IOException ex) {
                LOGGER.error("Error contacting Holmes", ex);
            } finally {
                // The response is closed even after errors. The null check is needed because
                // execute may fail before the response is assigned.
                try {
                    if (holmesResponse != null) {
                        holmesResponse.close();
                    }
                } catch (IOException ex) {
                    LOGGER.error("Could not close Holmes HTTP response", ex);
                }
            }
            
        });
    }
}
