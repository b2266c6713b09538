/*
 * Exposes one Commons FileUpload DiskFileItemFactory bean with library defaults. Small uploads are
 * kept in memory, and larger ones go to temporary files.
 */
package de.braretix.drive.rest.config;

import javax.annotation.Nonnull;

import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FileItemFactoryConfig {
  @Nonnull
  @Bean
  public FileItemFactory getFileItemFactory() {

    return new DiskFileItemFactory();
  }
}
