/*
 * Declares the Spring beans for the permission client. Both Kafka producers share the injected
 * KafkaCleaningProducer and PermissionOffsetChecker and use the system default clock. The REST
 * connector's base URL comes from the property just-permission.api.url.
 */
package de.braretix.drive.business.authorization.impl;

import de.braretix.kafka.client.KafkaCleaningProducer;
import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer;
import de.braretix.permission.client.kafka.PermissionItemProducer;
import de.braretix.permission.client.kafka.SingleRoleAssignmentKafkaProducer;
import de.braretix.permission.client.rest.JustPermissionRequestConnector;

import java.time.Clock;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ParametersAreNonnullByDefault
public class JustPermissionConfig {
   @Nonnull
   @Bean
   public SingleRoleAssignmentKafkaProducer singleRoleAssignmentKafkaProducer(
         final KafkaCleaningProducer<String, String> kafkaCleaningProducer,
         final PermissionOffsetChecker permissionOffsetChecker) {
      return new SingleRoleAssignmentKafkaProducer(kafkaCleaningProducer, permissionOffsetChecker,
         Clock.systemDefaultZone());
   }

   @Nonnull
   @Bean
   public PermissionItemProducer permissionItemProducer(
         final KafkaCleaningProducer<String, String> kafkaCleaningProducer,
         final PermissionOffsetChecker permissionOffsetChecker) {
      return new PermissionItemKafkaProducer(kafkaCleaningProducer, permissionOffsetChecker,
         Clock.systemDefaultZone());
   }

   @Nonnull
   @Bean
   public JustPermissionRequestConnector permissionRequestConnector(
         @Value("${just-permission.api.url}") final String permissionApiUrl,
         final RestTemplateBuilder restTemplateBuilder) {

      return new JustPermissionRequestConnector(permissionApiUrl,
            restTemplateBuilder.build());
   }
}
