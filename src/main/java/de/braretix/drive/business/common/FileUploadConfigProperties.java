package de.braretix.drive.business.common;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.util.MimeType;
import org.springframework.util.unit.DataSize;

/**
 * Upload limits: {@code just.drive.upload-max-file-size} (default 250MB, as the Zookeeper node
 * {@code /just/drive/uploadMaxFileSize}) and {@code just.drive.allowed-mime-types} (empty: all types allowed).
 */
@ConfigurationProperties(prefix = "just.drive")
public class FileUploadConfigProperties {

    /**
     * Used when the property is unset; Spring binds values such as "250MB" or "1GB" to a DataSize.
     */
    private DataSize _uploadMaxFileSize = DataSize.ofMegabytes(250);

    /**
     * Empty by default; the getter returns the bound set as it is.
     */
    private Set<MimeType> _allowedMimeTypes = Set.of();

    public DataSize getUploadMaxFileSize() {
        return _uploadMaxFileSize;
    }

    public void setUploadMaxFileSize(final DataSize uploadMaxFileSize) {
        _uploadMaxFileSize = uploadMaxFileSize;
    }

    public Set<MimeType> getAllowedMimeTypes() {
        return _allowedMimeTypes;
    }

    public void setAllowedMimeTypes(final Set<MimeType> allowedMimeTypes) {
        _allowedMimeTypes = allowedMimeTypes;
    }
}
