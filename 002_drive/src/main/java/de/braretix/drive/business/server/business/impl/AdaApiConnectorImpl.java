/*
 * Fetches the manager ids of a tenant from an internal HTTP API as a JSON set of strings. Failures
 * and empty answers become an empty set, so callers never receive null.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.server.business.AdaApiConnector;
import de.braretix.drive.common.tenant.model.TenantId;

import java.util.NoSuchElementException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

@Service
public class AdaApiConnectorImpl implements AdaApiConnector {

    private static final Logger LOG = LoggerFactory.getLogger(AdaApiConnectorImpl.class);

    private final RestClient _restClient;

    @Autowired
    public AdaApiConnectorImpl(@Value("${just-admin.internal.api.url}") final String adaInternalApiUrl, final RestClient.Builder restClientBuilder) {
        // The base URL comes from the just-admin.internal.api.url property, and the relative URI
        // in getTenantManagers is resolved against it.
        _restClient = restClientBuilder.baseUrl(adaInternalApiUrl).build();
    }

    @Override
    public Set<String> getTenantManagers(TenantId tenantId) {

        try {
            // The tenant's permission role fills the {role} path segment. The anonymous
            // ParameterizedTypeReference subclass keeps the Set<String> element type for the JSON
            // conversion. A null tenantId throws before the request, and that exception type is
            // not caught below.
            Set<String> managerIds = _restClient.get().uri("/tenant/manager/{role}", tenantId.asPermissionRole())
                    .accept(MediaType.APPLICATION_JSON).retrieve().body(new ParameterizedTypeReference<Set<String>>() {
                    });
            // A null body and an empty set both fall through to the shared empty result at the
            // end.
            if (managerIds != null && !managerIds.isEmpty()) {
                return managerIds;
            }
        } catch (RestClientException | NoSuchElementException e) {
            // Only these two exception types are logged and absorbed; any other runtime exception
            // reaches the caller.
            LOG.error("Could not get TenantManagers for {}", tenantId, e);
        }
        return Set.of();
    }
}
