/*
 * Builds the servlet MultipartConfigElement bean from Spring Boot's multipart properties, keeping
 * only their storage location and file-size threshold. The size limits come from
 * FileUploadConfigProperties through UpdatableMultipartConfigElement, which reads them again on
 * each getter call.
 */
package de.braretix.drive.rest.config;

import de.braretix.drive.business.common.FileUploadConfigProperties;

import jakarta.servlet.MultipartConfigElement;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.servlet.autoconfigure.MultipartProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MultipartProperties.class)
public class MultipartConfiguration {

  private final MultipartProperties _multipartProperties;
  private final FileUploadConfigProperties _uploadConfigProperties;

  public MultipartConfiguration(
      final MultipartProperties multipartProperties,
      final FileUploadConfigProperties uploadConfigProperties) {
    _multipartProperties = multipartProperties;
    _uploadConfigProperties = uploadConfigProperties;
  }

  @Bean
  public MultipartConfigElement multipartConfigElement() {
    // createMultipartConfig serves only as the source of location and threshold. Any max file or
    // request size it carries is dropped.
    final MultipartConfigElement multipartConfigElement =
        _multipartProperties.createMultipartConfig();

    return new UpdatableMultipartConfigElement(
        multipartConfigElement.getLocation(),
        multipartConfigElement.getFileSizeThreshold(),
        _uploadConfigProperties);
  }
}
