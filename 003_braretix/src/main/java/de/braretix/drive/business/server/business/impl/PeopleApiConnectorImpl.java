/*
 * REST client for the People service's internal API, using the base URL from the
 * just-people.internal.api.url property. available posts to /status and turns any
 * RestClientException into false. The two getters return the response body, which is null when the
 * body is empty, and let client exceptions propagate to the caller.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.PeopleApiConnector;
import de.braretix.drive.common.tenant.model.TenantId;
import de.braretix.drive.common.usergroup.model.UserGroupId;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

@Service
public class PeopleApiConnectorImpl implements PeopleApiConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger(PeopleApiConnectorImpl.class);

    private final RestClient _peopleAPI;

    @Autowired
    public PeopleApiConnectorImpl(
            @Value("${just-people.internal.api.url}") final String peopleApiUrl,
            final RestClient.Builder builder) {
        _peopleAPI = builder.baseUrl(peopleApiUrl).build();
    }

    @Override
    public boolean available() {
        try {
            // Only the outcome matters and the body is discarded. RestClient's retrieve raises a
            // RestClientException subclass on 4xx or 5xx responses, so those also give false.
            _peopleAPI.post().uri("/status").retrieve().toBodilessEntity();
            return true;
        } catch (final RestClientException e) {
            LOGGER.error("Failed get the status of the internal people api", e);
            return false;
        }
    }

    @Override
    public @Nullable String getPeopleVersion() {
        return _peopleAPI.get().uri("/version").retrieve().toEntity(String.class).getBody();
    }

    @Override
    public @Nullable UserGroupId getAllUsersGroupForTenant(final TenantId tenantId) {
        // Builds the path from the tenant's permission-role string, giving
        // "/<role>/allUsersGroup".
        String url = String.format("/%s/allUsersGroup", tenantId.asPermissionRole().asString());
        return _peopleAPI.get().uri(url).retrieve().toEntity(UserGroupId.class).getBody();
    }

}
