// Stands in for the permission service of the product: keeps what Drive publishes on Kafka, answers its REST calls.
package de.braretix.hosts;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Reads {@code just.permission.roleassignment} (key {@code <role>|<replacement>}: whoever holds the replacement holds
 * the role; no value deletes it) and {@code just.permission.item} (the items; no value deletes one) from their start,
 * and answers {@code /has}, {@code /searchRoles}, {@code /visibility}, {@code /heartbeat} and
 * {@code /consumerOffsets/waitFor}. Rules of its own, in place of the permission configs: a share privilege grants the
 * actions (MANAGER: all, WRITER: all but MANAGE, READER: READ, READ_PRIVATE, DOCUMENT_DOWNLOAD), every signed-in person
 * reads the apps, tenants, persons and user groups ({@code READ@DRIVE,<tenant>}, {@code READ@PROFILE,<id>}, …) and
 * writes the apps ({@code WRITE@DRIVE,<tenant>}), and {@link HostsMain#TENANT_MANAGER} manages every tenant.
 */
final class PermissionService {
    private static final Map<String, List<String>> PRIVILEGES = Map.of(
            "READ", List.of("READER", "WRITER", "MANAGER"), "READ_PRIVATE", List.of("READER", "WRITER", "MANAGER"),
            "DOCUMENT_DOWNLOAD", List.of("READER", "WRITER", "MANAGER"), "WRITE", List.of("WRITER", "MANAGER"),
            "DOCUMENT_DELETE", List.of("WRITER", "MANAGER"), "DOCUMENT_DELETE_BY_OWNER", List.of("WRITER", "MANAGER"),
            "MANAGE", List.of("MANAGER"));

    /** role -> the roles that grant it, and back. */
    private static final Map<String, Set<String>> REPLACEMENTS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> REPLACED = new ConcurrentHashMap<>();
    private static final Set<String> ITEMS = ConcurrentHashMap.newKeySet();
    /** "topic-partition" -> offset of the last record read. */
    private static final Map<String, Long> READ = new ConcurrentHashMap<>();

    private PermissionService() {
    }

    static void start(final int port) throws IOException {
        HostsMain.consume("permission", true, List.of("just.permission.roleassignment", "just.permission.item"),
                record -> {
                    if (record.topic().equals("just.permission.item")) {
                        if (record.value() == null) {
                            ITEMS.remove(record.key());
                        } else {
                            ITEMS.add(record.key());
                        }
                    } else {
                        final String[] roles = record.key().split("\\|", 2);
                        if (record.value() == null) {
                            REPLACEMENTS.getOrDefault(roles[0], new HashSet<>()).remove(roles[1]);
                            REPLACED.getOrDefault(roles[1], new HashSet<>()).remove(roles[0]);
                        } else {
                            REPLACEMENTS.computeIfAbsent(roles[0], r -> ConcurrentHashMap.newKeySet()).add(roles[1]);
                            REPLACED.computeIfAbsent(roles[1], r -> ConcurrentHashMap.newKeySet()).add(roles[0]);
                        }
                    }
                    READ.put(record.topic() + "-" + record.partition(), record.offset());
                });
        final HttpServer server = HostsMain.http(port);
        server.createContext("/heartbeat", exchange -> HostsMain.sendJson(exchange, Map.of("status", "UP")));
        post(server, "/has", body -> {
            final Set<String> user = new LinkedHashSet<>(List.of("ALL"));
            body.get("userRoles").forEach(role -> user.add(role.asText()));
            if (user.size() > 1) {
                user.add("LOGGED_IN");
            }
            final Map<String, String> result = new LinkedHashMap<>();
            body.get("rolesToResolve").forEach(role -> {
                final String item = role.asText().substring(role.asText().indexOf('@') + 1);
                result.put(role.asText(), role.asText().contains("@") && !isPlatformItem(item) && !ITEMS.contains(item)
                        ? "NOT_FOUND"
                        : grantors(role.asText()).stream().anyMatch(user::contains) ? "OK" : "NOT_ALLOWED");
            });
            return result;
        });
        post(server, "/searchRoles", body -> {
            final Map<String, Set<String>> result = new LinkedHashMap<>();
            body.forEach(role -> {
                final Set<String> roles = new LinkedHashSet<>(List.of(role.asText(), "ALL", "LOGGED_IN"));
                closure(role.asText(), r -> REPLACED.getOrDefault(r, Set.of())).stream()
                        .filter(r -> !r.contains("@")).forEach(roles::add);
                result.put(role.asText(), roles);
            });
            return result;
        });
        post(server, "/visibility", body -> {
            final Map<String, List<String>> result = new LinkedHashMap<>();
            body.forEach(item -> result.put(item.asText(),
                    grantors("READ@" + item.asText()).stream().filter(r -> !r.contains("@")).toList()));
            return result;
        });
        post(server, "/consumerOffsets/waitFor", body -> {
            final long deadline = System.currentTimeMillis() + body.path("timeout").asLong(10000);
            while (true) {
                final boolean done = body.get("offsets").properties().stream()
                        .allMatch(e -> READ.getOrDefault(e.getKey(), -1L) >= e.getValue().asLong());
                if (done || System.currentTimeMillis() > deadline) {
                    return done;
                }
                sleep();
            }
        });
    }

    private static boolean isPlatformItem(final String item) {
        return item.startsWith("DRIVE,") || item.startsWith("TENANT,") || item.startsWith("PROFILE,")
                || item.startsWith("USER_GROUP,");
    }

    /** The role and the roles that grant it, through assignments and the rules above. */
    private static Set<String> grantors(final String role) {
        return closure(role, r -> {
            final Set<String> grantors = new LinkedHashSet<>(REPLACEMENTS.getOrDefault(r, Set.of()));
            final int at = r.indexOf('@');
            if (at > 0) {
                final String action = r.substring(0, at);
                final String item = r.substring(at + 1);
                PRIVILEGES.getOrDefault(action, List.of()).forEach(p -> grantors.add(p + "@" + item));
                if (isPlatformItem(item) && "READ".equals(action) || item.startsWith("DRIVE,") && "WRITE".equals(action)) {
                    grantors.add("LOGGED_IN");
                }
                if (item.startsWith("TENANT,") && "MANAGE".equals(action)) {
                    grantors.add(HostsMain.TENANT_MANAGER);
                }
            }
            return grantors;
        });
    }

    private static Set<String> closure(final String start, final Function<String, Set<String>> next) {
        final Set<String> seen = new LinkedHashSet<>();
        final Deque<String> todo = new ArrayDeque<>(List.of(start));
        while (!todo.isEmpty()) {
            final String role = todo.pop();
            if (seen.add(role)) {
                todo.addAll(next.apply(role));
            }
        }
        return seen;
    }

    private static void post(final HttpServer server, final String path, final Function<JsonNode, Object> answer) {
        server.createContext(path, exchange -> {
            try (HttpExchange e = exchange) {
                HostsMain.sendJson(e, answer.apply(HostsMain.JSON.readTree(e.getRequestBody())));
            } catch (final RuntimeException ex) {
                System.err.println("permission " + path + ": " + ex);
            }
        });
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
