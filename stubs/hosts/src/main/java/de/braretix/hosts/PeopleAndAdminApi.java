// Stands in for the People API and the Admin API (ADA) of the product, for the calls Drive makes.
package de.braretix.hosts;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * People API: {@code POST /status}, {@code GET /version} (Drive's version, 27.1.0), {@code GET /TENANT,<uuid>/
 * allUsersGroup} ("USER_GROUP,<uuid>", one per tenant). Admin API: {@code GET /tenant/manager/TENANT,<uuid>} (the
 * tenant managers: {@link HostsMain#TENANT_MANAGER}).
 */
final class PeopleAndAdminApi {
    private PeopleAndAdminApi() {
    }

    static void start(final int peoplePort, final int adminPort) throws IOException {
        HostsMain.http(peoplePort).createContext("/", exchange -> {
            final String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            if (path.equals("/status")) {
                HostsMain.sendJson(exchange, "OK");
            } else if (path.equals("/version")) {
                HostsMain.send(exchange, 200, "text/plain", "27.1.0".getBytes());
            } else if (path.endsWith("/allUsersGroup")) {
                final String tenant = path.substring(1, path.length() - "/allUsersGroup".length());
                HostsMain.sendJson(exchange,
                        "USER_GROUP," + UUID.nameUUIDFromBytes(tenant.getBytes(StandardCharsets.UTF_8)));
            } else {
                HostsMain.send(exchange, 404, "text/plain", "not found".getBytes());
            }
        });
        HostsMain.http(adminPort).createContext("/tenant/manager/",
                exchange -> HostsMain.sendJson(exchange, List.of(HostsMain.TENANT_MANAGER)));
    }
}
