/*
 * Spring configuration that registers one JustPermissionRequestConnector bean. It points the bean
 * at the URL from the just-permission.api.url property and falls back to a local default when that
 * property is unset.
 */
package de.braretix.permission.client.rest;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imported by {@link EnablePermissionRequestConnector}.
 */
@Configuration
public class PermissionRequestConnectorConfiguration {

    @Bean
    public JustPermissionRequestConnector permissionRequestConnector(
            @Value("${just-permission.api.url:http://localhost:7890}") final String permissionApiUrl) {
        return new JustPermissionRequestConnector(permissionApiUrl);
    }
}
