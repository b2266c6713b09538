// Stands in for the Storage Server (HTTP file store of the product): keeps the files in a local folder.
package de.braretix.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GET of a stored file by its path ({@code /drive/ABC/DEF/<name>}), {@code /internal/monitoring/health}, and multipart
 * POST to {@code /upload} with {@code action} saveFile ({@code basePath}, {@code fileStream}), moveFile and copyFile
 * ({@code src}, {@code dest}), trashFile ({@code basePath}, {@code filename}), each answered "ok".
 */
final class StorageServer {
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private StorageServer() {
    }

    record Part(String filename, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static void start(final int port, final Path root) throws IOException {
        Files.createDirectories(root);
        HostsMain.http(port).createContext("/", exchange -> {
            try (exchange) {
                final String path = exchange.getRequestURI().getPath();
                if ("/internal/monitoring/health".equals(path)) {
                    HostsMain.send(exchange, 200, "application/json", "{\"status\":\"UP\"}".getBytes());
                } else if ("POST".equals(exchange.getRequestMethod()) && "/upload".equals(path)) {
                    upload(exchange, root);
                } else {
                    final Path file = resolve(root, path);
                    if (!Files.isRegularFile(file)) {
                        HostsMain.send(exchange, 404, "text/plain", "not found".getBytes());
                        return;
                    }
                    final String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                    exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                    exchange.sendResponseHeaders(200, Files.size(file));
                    Files.copy(file, exchange.getResponseBody());
                }
            } catch (final RuntimeException e) {
                System.err.println("storage: " + e);
            }
        });
    }

    private static void upload(final HttpExchange exchange, final Path root) throws IOException {
        final String type = exchange.getRequestHeaders().getFirst("Content-Type");
        final Map<String, Part> parts = parse(exchange.getRequestBody().readAllBytes(),
                type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        final String action = parts.get("action").text();
        switch (action) {
            case "saveFile" -> {
                final Part file = parts.get("fileStream");
                final Path target = resolve(root, parts.get("basePath").text() + "/" + file.filename());
                Files.createDirectories(target.getParent());
                Files.write(target, file.data());
            }
            case "moveFile", "copyFile" -> {
                final Path src = resolve(root, parts.get("src").text());
                final Path dest = resolve(root, parts.get("dest").text());
                Files.createDirectories(dest.getParent());
                if ("moveFile".equals(action)) {
                    Files.move(src, dest, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            case "trashFile" -> Files.deleteIfExists(resolve(root, parts.get("basePath").text() + "/"
                    + URLDecoder.decode(parts.get("filename").text(), StandardCharsets.UTF_8)));
            default -> throw new IllegalArgumentException("unknown action " + action);
        }
        System.out.println("storage: " + action);
        HostsMain.send(exchange, 200, "text/plain", "ok".getBytes());
    }

    private static Path resolve(final Path root, final String path) {
        final Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("outside the store: " + path);
        }
        return file;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, Part> parse(final byte[] body, final String boundary) {
        final byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        final byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        final Map<String, Part> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        // each part: delimiter CRLF headers CRLF CRLF data CRLF; the last delimiter is followed by "--"
        while (at >= 0 && body[at + delimiter.length] == '\r') {
            final int headersStart = at + delimiter.length + 2;
            final int dataStart = indexOf(body, headerEnd, headersStart) + headerEnd.length;
            final int next = indexOf(body, delimiter, dataStart);
            final String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
            final Matcher name = NAME.matcher(headers);
            final Matcher filename = FILENAME.matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null,
                        Arrays.copyOfRange(body, dataStart, next - 2)));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(final byte[] hay, final byte[] needle, final int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
