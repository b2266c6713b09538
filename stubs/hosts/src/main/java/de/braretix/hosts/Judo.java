// Stands in for JUDO, the document conversion service of the product (Kafka conversion tasks and its REST calls).
package de.braretix.hosts;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Answers each task on {@code just.documents.conversion.taskv2} with status PRESENT on
 * {@code just.documents.conversion.status}, serves {@code /internal/monitoring/info},
 * {@code DELETE /api/v1/documents/deletePreviewSources}, the preview {@code /content/<previewId>/HTML/...}: a page
 * with the text of a text file, the picture of an image, else a line naming the file's type, and the video calls
 * {@code /conversions/<previewId>.converted.mp4} (the file itself, unconverted) and
 * {@code .converted_cover.png} (a plain black picture).
 */
final class Judo {
    /** preview id -> its conversion task, while the stand-in runs. */
    private static final Map<String, JsonNode> TASKS = new ConcurrentHashMap<>();
    /** /conversions/<previewId>.converted.mp4 or .converted_cover.png */
    private static final Pattern CONVERSION = Pattern.compile("/conversions/(.+)\\.converted(\\.mp4|_cover\\.png)");

    private Judo() {
    }

    static void start(final int port) throws IOException {
        final KafkaProducer<String, String> producer = HostsMain.producer();
        HostsMain.consume("judo", false, List.of("just.documents.conversion.taskv2", "just.documents.preview.deletion"),
                record -> {
                    if (record.topic().equals("just.documents.preview.deletion")) {
                        TASKS.remove(record.key());
                        return;
                    }
                    final JsonNode task = read(record.value());
                    final String id = task.get("id").asText();
                    TASKS.put(id, task);
                    producer.send(new ProducerRecord<>("just.documents.conversion.status", "CONVERSION_STATUS," + id,
                            "{\"id\":\"" + id + "\",\"taskStatus\":\"PRESENT\"}"));
                    System.out.println("judo: preview " + id + " PRESENT");
                });
        final var server = HostsMain.http(port);
        server.createContext("/internal/monitoring/info",
                exchange -> HostsMain.sendJson(exchange, Map.of("app", "judo-stand-in")));
        server.createContext("/api/v1/documents/deletePreviewSources",
                exchange -> HostsMain.send(exchange, 200, "text/plain", new byte[0]));
        server.createContext("/conversions/", exchange -> {
            final Matcher name = CONVERSION.matcher(exchange.getRequestURI().getPath());
            final JsonNode task = name.matches() ? TASKS.get(name.group(1)) : null;
            if (task == null) {
                HostsMain.send(exchange, 404, "text/plain", "no such conversion".getBytes());
            } else if (".mp4".equals(name.group(2))) {
                try {
                    HostsMain.send(exchange, 200, "video/mp4", HostsMain.get(task.path("remoteUrl").asText()).body());
                } catch (final InterruptedException e) {
                    HostsMain.send(exchange, 502, "text/plain", e.toString().getBytes());
                }
            } else {
                final ByteArrayOutputStream cover = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", cover);
                HostsMain.send(exchange, 200, "image/png", cover.toByteArray());
            }
        });
        server.createContext("/content/", exchange -> {
            final String[] path = exchange.getRequestURI().getPath().split("/", 5); // "", content, id, HTML, resource
            final JsonNode task = path.length > 2 ? TASKS.get(path[2]) : null;
            final String resource = path.length > 4 ? path[4] : "";
            if (!(resource.isEmpty() || resource.endsWith(".html"))) {
                HostsMain.send(exchange, 404, "text/plain", "no such preview resource".getBytes());
                return;
            }
            HostsMain.send(exchange, 200, "text/html;charset=UTF-8",
                    ("<!DOCTYPE html><html><body>" + body(task) + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
    }

    private static String body(final JsonNode task) {
        if (task == null) {
            return "<p>Preview (local JUDO stand-in)</p>";
        }
        final String type = task.path("mimeType").asText();
        final String url = task.path("remoteUrl").asText();
        if (type.startsWith("image/")) {
            return "<img src=\"" + escape(url) + "\" alt=\"preview\">";
        }
        if (type.startsWith("text/")) {
            try {
                return "<pre>" + escape(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                        HttpResponse.BodyHandlers.ofString()).body()) + "</pre>";
            } catch (final IOException | InterruptedException e) {
                return "<p>Could not load " + escape(url) + "</p>";
            }
        }
        return "<p>Preview of a " + escape(type) + " file (local JUDO stand-in)</p>";
    }

    private static JsonNode read(final String json) {
        try {
            return HostsMain.JSON.readTree(json);
        } catch (final IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
