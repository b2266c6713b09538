/*
 * Spring configuration that enables the permission request connector. It registers Kafka producer
 * beans for single role assignments and for permission items. Both beans are built on the shared
 * KafkaCleaningProducer and PermissionOffsetChecker, each with a system clock in the JVM's default
 * time zone.
 */
package de.braretix.drive.business.authorization.impl;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.PermissionItemProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentKafkaProducer;
import de.braretix.permission.client.rest.EnablePermissionRequestConnector;

import java.time.Clock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@EnablePermissionRequestConnector
@Configuration
public class JustPermissionConfig {

  @Bean
  public SingleRoleAssignmentKafkaProducer singleRoleAssignmentKafkaProducer(KafkaCleaningProducer<String, String> kafkaCleaningProducer,
                                                                             PermissionOffsetChecker permissionOffsetChecker) {
    // A new clock is created per bean; nothing shares a clock instance.
    return new SingleRoleAssignmentKafkaProducer(kafkaCleaningProducer,
        permissionOffsetChecker, Clock.systemDefaultZone());
  }

  @Bean
  public PermissionItemProducer permissionItemProducer(KafkaCleaningProducer<String, String> kafkaCleaningProducer,
                                                       PermissionOffsetChecker permissionOffsetChecker) {
    // The bean is exposed as the PermissionItemProducer interface, while the Kafka-based
    // implementation is chosen here.
    return new PermissionItemKafkaProducer(kafkaCleaningProducer,
        permissionOffsetChecker, Clock.systemDefaultZone());
  }
}
