/*
 * Component-scans the package of DriveBatchProcessingScanMarker only when
 * just.drive.batchprocessing.enabled is present and not set to "false".
 */
package de.braretix.drive.rest.context;

import de.braretix.drive.batch.DriveBatchProcessingScanMarker;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses = DriveBatchProcessingScanMarker.class)
@ConditionalOnProperty(name = "just.drive.batchprocessing.enabled")
public class DriveBatchProcessingScanConfiguration {}
