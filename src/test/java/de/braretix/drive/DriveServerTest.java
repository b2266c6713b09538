/*
 * The static block starts every stub server once per JVM, on free loopback ports, before Spring
 * builds the context. outsideServers then hands their real addresses to the application
 * properties, so it depends on that block having run first. Every stub answers with 200; only the
 * permission stub looks at the request body. PERMISSION_GRANTS is static mutable state read on
 * every /has call, so an entry a test adds stays visible to later tests in the same context unless
 * that test removes it.
 */
package de.braretix.drive;

import com.sun.net.httpserver.HttpServer;

import de.braretix.drive.filepersistence.LoopbackStorageServer;
import de.braretix.drive.rest.Application;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.test.TestingServer;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SimpleOrderedMap;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * Base of the tests that run the whole Drive server: the local PostgreSQL of application.yml, an embedded Kafka
 * broker, a ZooKeeper test server, a loopback Storage Server, a loopback JUDO that answers its monitoring and
 * delete calls, a loopback permission service that grants every role asked for (or, for a
 * user role in {@link #PERMISSION_GRANTS}, only the actions listed there), and a loopback Solr that accepts
 * every update and finds nothing. All subclasses share one application context.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class DriveServerTest {

    /**
     * Static final, so each server is started in the class initializer and lives as long as the
     * JVM, outliving any single test.
     */
    protected static final TestingServer ZOOKEEPER;
    protected static final LoopbackStorageServer STORAGE;
    protected static final HttpServer JUDO;
    protected static final HttpServer PERMISSIONS;
    /** user role (e.g. "PROFILE,1") -> the actions (e.g. "READ") the permission service grants it; others get all. */
    protected static final Map<String, List<String>> PERMISSION_GRANTS = new ConcurrentHashMap<>();
    protected static final HttpServer SOLR;

    static {
        // Any start failure is wrapped in IllegalStateException, which fails class initialization
        // and so every subclass test.
        try {
            ZOOKEEPER = new TestingServer(true);
            STORAGE = new LoopbackStorageServer();
            // Port 0 lets the system choose a free port; the bound port is read later through
            // getAddress().
            JUDO = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            JUDO.createContext("/", exchange -> {
                // Every path and method gets 200, and length -1 means the reply has no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            JUDO.start();
            PERMISSIONS = startPermissionService();
            SOLR = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            SOLR.createContext("/", exchange -> {
                // The update or query body is read and thrown away; its content never changes the
                // reply.
                exchange.getRequestBody().readAllBytes();
                // Builds the javabin reply a Solr client reads: status 0 in responseHeader and an
                // empty result list, so every query finds no documents.
                final NamedList<Object> header = new SimpleOrderedMap<>();
                header.add("status", 0);
                final NamedList<Object> answer = new NamedList<>();
                answer.add("responseHeader", header);
                answer.add("response", new SolrDocumentList());
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                // Length 0 selects chunked transfer, because the javabin size is known only after
                // marshalling.
                exchange.sendResponseHeaders(200, 0);
                try (JavaBinCodec codec = new JavaBinCodec()) {
                    codec.marshal(answer, exchange.getResponseBody());
                }
                exchange.close();
            });
            SOLR.start();
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpServer startPermissionService() throws Exception {
        final JsonMapper json = JsonMapper.builder().build();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final ObjectNode answer = json.createObjectNode();
            // For each name in rolesToResolve the reply maps it to OK when the first user role has
            // no PERMISSION_GRANTS entry, or when the text before its first '@' is in that entry;
            // e.g. with "PROFILE,1" -> ["READ"], "READ@x" gets OK and "WRITE@x" NOT_ALLOWED.
            if (path.equals("/has")) {
                final JsonNode request = json.readTree(exchange.getRequestBody());
                // A missing userRoles array gives the empty string, which has no entry, so every
                // role asked for is granted.
                final List<String> granted = PERMISSION_GRANTS.get(request.path("userRoles").path(0).asString(""));
                request.get("rolesToResolve").forEach(role -> answer.put(role.asString(),
                        granted == null || granted.contains(role.asString().split("@")[0]) ? "OK" : "NOT_ALLOWED"));
            }
            // /consumerOffsets/waitFor answers true, so offset waits end at once; any other path
            // gets the JSON object, which stays empty unless the path was /has.
            final byte[] body = (path.equals("/consumerOffsets/waitFor") ? "true" : json.writeValueAsString(answer))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The body is fully built first, so its exact length can be sent.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Spring reads these suppliers while building the context, after the static block has bound
     * the ports they report.
     */
    @DynamicPropertySource
    static void outsideServers(final DynamicPropertyRegistry registry) {
        registry.add("just.drive.zookeeper.connectString", ZOOKEEPER::getConnectString);
        registry.add("just.drive.storage.url", STORAGE::url);
        registry.add("just.drive.storage.uploadEndpointUrl", STORAGE::uploadUrl);
        registry.add("just.drive.judo.url", () -> "http://127.0.0.1:" + JUDO.getAddress().getPort());
        // Reads and writes go to the same stub core, so documents written to it are never found
        // later.
        registry.add("just.drive.solr.writeUrl", () -> "http://127.0.0.1:" + SOLR.getAddress().getPort() + "/solr/common");
        registry.add("just.drive.solr.readUrl", () -> "http://127.0.0.1:" + SOLR.getAddress().getPort() + "/solr/common");
        registry.add("just-permission.api.url", () -> "http://127.0.0.1:" + PERMISSIONS.getAddress().getPort());
    }
}
