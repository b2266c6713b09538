/*
 * Always registers every Spring component found in DriveBusinessScanMarker's package and its
 * subpackages.
 */
package de.braretix.drive.rest.context;

import de.braretix.drive.business.DriveBusinessScanMarker;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackageClasses = DriveBusinessScanMarker.class)
public class DriveBusinessScanConfiguration {}
