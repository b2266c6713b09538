/*
 * Runs the permission REST connector against an in-process HTTP server. The server records each
 * JSON request body by path and answers from a per-test table. Paths in the table get 200 with
 * their answer; any other path gets 500 with "{}". Tests check the bodies the connector sends, how
 * it maps answers back to roles and results, and its behaviour on 500s. The wait-for-offsets call
 * is checked against a fixed clock to see how the deadline becomes a timeout.
 */
package de.braretix.permission.client.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.HttpServer;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

class JustPermissionRequestConnectorTest {
    /**
     * The connector's clock is fixed here, so deadlines relative to NOW give exact timeouts.
     */
    private static final Instant NOW = Instant.parse("2024-01-01T00:00:00Z");

    /** request path to the JSON body the server got */
    private final Map<String, JsonNode> _requests = new ConcurrentHashMap<>();
    /**
     * Paths put here answer 200; removing one turns later calls to it into 500.
     */
    private final Map<String, String> _answers = new ConcurrentHashMap<>();
    private HttpServer _server;
    private JustPermissionRequestConnector _connector;

    @BeforeEach
    void startServer() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        _server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = exchange.getRequestBody().readAllBytes();
            // Requests without a body leave no entry, which lets a test show that no request was
            // sent.
            if (body.length > 0) {
                _requests.put(path, JsonMapper.shared().readTree(body));
            }
            final byte[] answer = _answers.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(_answers.containsKey(path) ? 200 : 500, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        _server.start();
        _connector = new JustPermissionRequestConnector("http://localhost:" + _server.getAddress().getPort(),
                new RestTemplate(), Clock.fixed(NOW, ZoneOffset.UTC));
    }

    @AfterEach
    void stopServer() {
        _server.stop(0);
    }

    @Test
    void hasRolesPostsRolesAndReadsResultPerRole() {
        // The answer omits the WRITE role, so that role comes back NOT_FOUND.
        _answers.put("/has", "{\"READ@SHARE,1\": \"OK\", \"MANAGE@SHARE,1\": \"NOT_ALLOWED\"}");
        final Role read = Role.read("SHARE,1");
        final Role manage = Role.manage("SHARE,1");
        final Role write = Role.itemRole("WRITE", "SHARE,1");

        assertThat(_connector.hasRoles(ImmutableSet.of(read, manage, write), ImmutableSet.of(Role.profileRole(7))))
                .isEqualTo(ImmutableMap.of(read, AuthorizationResult.OK, manage, AuthorizationResult.NOT_ALLOWED,
                        write, AuthorizationResult.NOT_FOUND));
        // rolesToResolve follows the order of the ImmutableSet passed in.
        assertThat(_requests.get("/has").toString()).isEqualTo(
                "{\"rolesToResolve\":[\"READ@SHARE,1\",\"MANAGE@SHARE,1\",\"WRITE@SHARE,1\"],\"userRoles\":[\"PROFILE,7\"]}");
        // filterRoles goes through the same /has answer and keeps only the roles marked OK.
        assertThat(_connector.filterRoles(ImmutableSet.of(read, manage), ImmutableSet.of(Role.profileRole(7))))
                .containsExactly(read);
    }

    @Test
    void searchRolesVisibilityAndHeartbeat() {
        _answers.put("/searchRoles", "{\"PROFILE,7\": [\"PROFILE,7\", \"TENANT,t\"]}");
        // "ALL" in place of a role list maps to Role.ALL.
        _answers.put("/visibility", "{\"SHARE,1\": [\"PROFILE,7\"], \"SHARE,2\": \"ALL\"}");
        _answers.put("/heartbeat", "{}");

        assertThat(_connector.searchRoles(Role.profileRole(7)))
                .containsExactlyInAnyOrder(Role.profileRole(7), Role.create("TENANT,t"));
        // searchRoles sends its single role as a one-element JSON array.
        assertThat(_requests.get("/searchRoles").toString()).isEqualTo("[\"PROFILE,7\"]");
        assertThat(_connector.visibility(ImmutableSet.of("SHARE,1", "SHARE,2")).asMap())
                .isEqualTo(ImmutableMap.of("SHARE,1", ImmutableSet.of(Role.profileRole(7)), "SHARE,2",
                        ImmutableSet.of(Role.ALL)));
        assertThat(_requests.get("/visibility").toString()).isEqualTo("[\"SHARE,1\",\"SHARE,2\"]");
        assertThat(_connector.heartbeat()).isTrue();

        // With both answers removed the server returns 500. visibility then throws
        // PermissionRequestFailedExeception, while heartbeat reports false instead of throwing.
        _answers.remove("/visibility");
        _answers.remove("/heartbeat");
        assertThatThrownBy(() -> _connector.visibility("SHARE,1")).isInstanceOf(PermissionRequestFailedExeception.class);
        assertThat(_connector.heartbeat()).isFalse();
    }

    @Test
    void waitForOffsetsSendsOffsetsAndTheTimeLeft() {
        _answers.put("/consumerOffsets/waitFor", "true");

        assertThat(_connector.waitForOffsets(Map.of("just.permission.item-0", 4L), NOW.plusSeconds(3))).isTrue();
        // The timeout is the deadline minus the fixed now in milliseconds: NOW+3s gives 3000.
        assertThat(_requests.get("/consumerOffsets/waitFor").toString())
                .isEqualTo("{\"offsets\":{\"just.permission.item-0\":4},\"timeout\":3000}");

        _requests.clear();
        // A deadline equal to now leaves no time, so the connector returns false without sending a
        // request.
        assertThat(_connector.waitForOffsets(Map.of("just.permission.item-0", 5L), NOW)).isFalse();
        assertThat(_requests).isEmpty();
        // A "false" answer is passed through as false.
        _answers.put("/consumerOffsets/waitFor", "false");
        assertThat(_connector.waitForOffsets(Map.of("just.permission.item-0", 5L), NOW.plusSeconds(1))).isFalse();
    }
}
