/*
 * Builds the servlet container's multipart settings. Spring Boot's standard multipart properties
 * supply only the temporary file location and the in-memory file size threshold. The size limits
 * come from the application's FileUploadConfigProperties through UpdatableMultipartConfigElement,
 * which reads them each time it is asked rather than fixing them at startup.
 */
package de.braretix.drive.rest.config;

import de.braretix.drive.business.common.FileUploadConfigProperties;

import jakarta.servlet.MultipartConfigElement;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.boot.autoconfigure.web.servlet.MultipartProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MultipartProperties.class)
@ParametersAreNonnullByDefault
public class MultipartConfiguration {

    private final MultipartProperties _multipartProperties;

    private final FileUploadConfigProperties _uploadConfigProperties;

    public MultipartConfiguration(final MultipartProperties multipartProperties,
                                  final FileUploadConfigProperties uploadConfigProperties) {
        _multipartProperties = multipartProperties;
        _uploadConfigProperties = uploadConfigProperties;
    }

    /**
     * Register a {@link MultipartConfigElement} with the servlet container.
     *
     * @return the multipart config element
     */
    @Bean
    @Nonnull
    public MultipartConfigElement multipartConfigElement() {
        // Only the location and threshold are carried over from this element. Any max-file-size or
        // max-request-size set through the standard multipart properties is replaced by the upload
        // maximum from FileUploadConfigProperties.
        final MultipartConfigElement multipartConfigElement = _multipartProperties.createMultipartConfig();

        // We now make our own custom version of this that allows us to dynamically update the file upload size
        return new UpdatableMultipartConfigElement(multipartConfigElement.getLocation(),
                                                                    multipartConfigElement.getFileSizeThreshold(),
                                                                    _uploadConfigProperties);
    }
}
