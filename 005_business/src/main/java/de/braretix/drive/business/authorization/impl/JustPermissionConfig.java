/*
 * Defines the Spring beans for talking to the permission service. Two Kafka producers, one for
 * single role assignments and one for permission items, are built from the same injected cleaning
 * producer, offset checker and clock. A REST connector is built from a configurable API URL.
 */
package de.braretix.drive.business.authorization.impl;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.PermissionItemProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentKafkaProducer;
import de.braretix.permission.client.rest.JustPermissionRequestConnector;
import de.braretix.toolbox.clock.Clock;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides the beans for the permission service clients.
 *
 */
@Configuration
@ParametersAreNonnullByDefault
public class JustPermissionConfig {

    /**
     * Wraps the shared cleaning producer, offset checker and clock for sending single role
     * assignments.
     */
    @Nonnull
    @Bean
    public SingleRoleAssignmentKafkaProducer singleRoleAssignmentKafkaProducer(
            KafkaCleaningProducer<String, String> kafkaCleaningProducer,
            PermissionOffsetChecker permissionOffsetChecker,
            Clock clock) {
        return new SingleRoleAssignmentKafkaProducer(kafkaCleaningProducer,
                permissionOffsetChecker, clock);
    }

    /**
     * Declared with the PermissionItemProducer type, so injection points ask for that type and
     * receive the Kafka implementation.
     */
    @Nonnull
    @Bean
    public PermissionItemProducer permissionItemProducer(
            KafkaCleaningProducer<String, String> kafkaCleaningProducer,
            PermissionOffsetChecker permissionOffsetChecker,
            Clock clock) {
        return new PermissionItemKafkaProducer(kafkaCleaningProducer, permissionOffsetChecker,
                clock);
    }

    @Nonnull
    @Bean
    public JustPermissionRequestConnector permissionRequestConnector(
            @Value("${just-permission.api.url:http://localhost:7890}") String permissionApiUrl) {
        return new JustPermissionRequestConnector(permissionApiUrl);
    }

}
