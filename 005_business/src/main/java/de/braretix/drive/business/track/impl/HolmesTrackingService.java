/*
 * Sends usage events to a Holmes HTTP endpoint without blocking the caller. Each track call queues
 * a task on a pool of ten threads. The task turns the parameters, plus action, type and a fixed
 * version value, into a JSON object and URL-encodes it into the t query parameter. It then sends a
 * GET to the system domain prefix read from a ZooKeeper node cache. Send failures are only logged
 * and never reach the caller.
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
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link TrackingService} that sends tracking events to
 * Holmes via HTTP.
 */
@Service
@ParametersAreNonnullByDefault
public class HolmesTrackingService implements TrackingService {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final Logger LOGGER =
            LoggerFactory.getLogger(HolmesTrackingService.class);

    private static final String SYSTEM_DOMAIN_PREFIX_PATH =
            "/just/url/systemDomainPrefix";

    /**
     * A fixed pool of ten named threads. As with any Executors.newFixedThreadPool, extra tasks
     * wait in an unbounded queue and are not rejected.
     */
    private final ExecutorService _trackExecutor = Executors.newFixedThreadPool(
            10,
            new ThreadFactoryBuilder().setNameFormat("HolmesTrackingService-track-%d")
                    .build());

    /**
     * Holds the value of the system domain prefix node. It is read again for every event, so a
     * changed prefix applies to later sends.
     */
    private final NodeCache _systemDomainPrefixCache;

    @Autowired
    public HolmesTrackingService(CuratorFramework zookeeperClient) {
        _systemDomainPrefixCache = ZookeeperUtil.createNodeCache(
                zookeeperClient, SYSTEM_DOMAIN_PREFIX_PATH);
    }

    @Override
    public void track(TrackingAction action, TrackingType type, String key,
            String value) {
        // ImmutableMap.of rejects a null key or value, so such a call fails here in the caller's
        // thread and not inside the task.
        track(action, type, ImmutableMap.of(key, value));
    }

    @Override
    public void track(TrackingAction action, TrackingType type,
            ImmutableMap<String, String> params) {
        // Everything below runs on a pool thread. track returns at once, and the caller never sees
        // send errors.
        _trackExecutor.execute(() -> {
            final ObjectNode tracking = OBJECT_MAPPER.createObjectNode();

            for (Map.Entry<String, String> param : params.entrySet()) {
                tracking.set(param.getKey(), TextNode.valueOf(param.getValue()));
            }

            // These are set after the caller's parameters, so a parameter named action, type or
            // jucoVersion is overwritten.
            tracking.set("action", TextNode.valueOf(action.name()));
            tracking.set("type", TextNode.valueOf(type.name()));

            tracking.set("jucoVersion",
                    TextNode.valueOf("11.8.16-513"));

            CloseableHttpResponse response = null;

            try {
                // E.g. {"action":"DOWNLOAD","type":"DRIVE_PUBLIC_LINKS"} is URL-encoded into the
                // value of the single t parameter.
                final String trackUriParam = URLEncoder.encode(
                        OBJECT_MAPPER.writeValueAsString(tracking),
                        Charsets.UTF_8.name());

                final HttpGet holmesRequest =
                        new HttpGet(ZookeeperUtil
                                .getStringFromNodeCache(
                                        SYSTEM_DOMAIN_PREFIX_PATH,
                                        _systemDomainPrefixCache)
                                .orNull()
                                + "/holmes/track?t=" + trackUriParam);

                // A new client is built for each event with connection reuse turned off, so no
                // connection is kept open between events.
                response = HttpClientBuilder.create()
                        .setConnectionReuseStrategy(
                                NoConnectionReuseStrategy.INSTANCE)
                        .build().execute(holmesRequest);

                final int statusCode = response.getStatusLine().getStatusCode();

                // Only 204 No Content counts as success. Any other status, 200 included, is logged
                // as a failed send.
                if (statusCode != 204) {
                    LOGGER.error(
                            "Could not send tracking event. HTTP status is "
                                    + statusCode);
                }
            } catch (IOException ex) {
                LOGGER.error("Error contacting Holmes", ex);
            } finally {
                // The response is null when the request threw before a response existed, so only a
                // received response is closed.
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ex) {
                        LOGGER.error("Could not close Holmes HTTP response",
                                ex);
                    }
                }
            }
        });

    }

}
