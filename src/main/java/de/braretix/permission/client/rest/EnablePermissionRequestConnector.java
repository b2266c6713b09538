package de.braretix.permission.client.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Provides a {@link JustPermissionRequestConnector} bean (the {@link PermissionRequestConnector} and
 * {@link de.braretix.permission.client.PermissionOffsetChecker}) for the URL in {@code just-permission.api.url}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(PermissionRequestConnectorConfiguration.class)
public @interface EnablePermissionRequestConnector {
}
