/*
 * Runs the REST document manager against an in-process HTTP server that records each request and
 * answers from a fixed table. The test makes one call per manager operation and then checks the
 * exact sequence of methods, paths and bodies the manager sent. It also checks how the status
 * answer and the content answer are mapped into results. The impl-package class of the same name
 * is run once as well to show it sends the same delete request.
 */
package de.braretix.jdoc.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.HttpServer;

import de.braretix.jdoc.rest.model.ExternalDocumentId;
import de.braretix.jdoc.rest.model.ExternalDocumentInfo;
import de.braretix.jdoc.rest.model.ExternalDocumentStatus;
import de.braretix.jdoc.rest.model.ExternalDocumentType;
import de.braretix.jdoc.rest.model.ExternalTypedInputStream;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RESTDocumentManagerImplTest {
    /**
     * Paths missing from this table get an empty body; the manager ignores the body on those
     * calls.
     */
    private static final Map<String, String> ANSWERS = Map.of(
            "/api/v1/services/info", "{\"services\": ["
                    + "{\"name\": \"Document Manager\", \"available\": true, \"version\": \"1\", \"location\": \"here\"},"
                    + "{\"name\": \"Content Repository\", \"available\": true, \"version\": \"1\", \"location\": \"here\"}]}",
            "/api/v1/document/download", "{\"documentId\": {\"id\": \"d1\"}}",
            "/api/v1/document/status", "{\"documentId\": {\"id\": \"d1\"}, \"documentStatus\": \"PRESENT\","
                    + " \"pdfStatus\": \"QUEUED\", \"htmlStatus\": \"PRESENT\"}",
            "/content/d1/HTML/img/a.png", "png");

    /** "METHOD path body" of each request */
    private final List<String> _requests = new CopyOnWriteArrayList<>();
    private HttpServer _server;
    private String _url;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the OS pick a free port; the real one is read back into _url after start.
        _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        _server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // The body is always appended, so requests without one end in a trailing space, as the
            // expected list shows.
            _requests.add(exchange.getRequestMethod() + " " + path + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            final byte[] answer = ANSWERS.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
            // Only /content paths are typed image/png, which getContentType is checked against.
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/content") ? "image/png" : "application/json");
            // For HttpServer, -1 means no response body, so empty answers are sent without one.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        _server.start();
        _url = "http://localhost:" + _server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        _server.stop(0);
    }

    @Test
    void callsReachTheDocumentServiceWithTheirPaths() throws Exception {
        final RESTDocumentManagerImpl manager = new RESTDocumentManagerImpl(_url, new RestTemplateFactory());

        assertThat(manager.isAvailable()).isTrue();
        // addDocument makes two requests: the download POST and then a status POST for the
        // returned id d1. The result carries d1 and QUEUED from the status answer.
        final ExternalDocumentInfo info = manager.addDocument("a.txt", URI.create("http://localhost/a.txt").toURL());
        assertThat(info.getDocumentId()).isEqualTo(new ExternalDocumentId("d1"));
        assertThat(info.getPdfStatus()).isEqualTo(ExternalDocumentStatus.QUEUED);
        manager.deleteDocuments(ImmutableSet.of(new ExternalDocumentId("d1")));
        manager.deletePreviewSources();
        try (ExternalTypedInputStream resource =
                manager.getDocumentResource(new ExternalDocumentId("d1"), ExternalDocumentType.HTML, "img/a.png")) {
            assertThat(resource.readAllBytes()).isEqualTo("png".getBytes(StandardCharsets.UTF_8));
            assertThat(resource.getContentType()).isEqualTo("image/png");
        }
        // The class in the impl package is built with fully qualified names because it shares its
        // simple name with the one imported above.
        new de.braretix.jdoc.service.impl.RESTDocumentManagerImpl(_url,
                new de.braretix.jdoc.service.impl.RestTemplateFactory()).deletePreviewSources();

        assertThat(_requests).containsExactly(
                "GET /api/v1/services/info ",
                "POST /api/v1/document/download documentUrl=http%3A%2F%2Flocalhost%2Fa.txt&filename=a.txt",
                "POST /api/v1/document/status documentId=d1",
                "DELETE /api/v1/documents [{\"id\":\"d1\"}]",
                "DELETE /api/v1/documents/deletePreviewSources ",
                "GET /content/d1/HTML/img/a.png ",
                "DELETE /api/v1/documents/deletePreviewSources ");
    }
}
