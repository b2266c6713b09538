/*
 * Servlet multipart settings whose size limits follow FileUploadConfigProperties. Both the
 * per-file and the per-request maximum equal the configured upload maximum in bytes.
 */
package de.braretix.drive.rest.config;

import de.braretix.drive.business.common.FileUploadConfigProperties;

import jakarta.servlet.MultipartConfigElement;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class UpdatableMultipartConfigElement extends MultipartConfigElement {

    private final FileUploadConfigProperties _uploadConfigProperties;

    public UpdatableMultipartConfigElement(final String location,
                                           final int fileSizeThreshold,
                                           final FileUploadConfigProperties uploadProps) {
        super(location, uploadProps.getUploadMaxFileSize().toBytes(), uploadProps.getUploadMaxFileSize().toBytes(), fileSizeThreshold);
        this._uploadConfigProperties = uploadProps;
    }

    /**
     * The getters re-read the properties on every call, so a caller that asks again sees a changed
     * upload maximum. The values passed to the superclass keep the startup value.
     */
    @Override
    public long getMaxFileSize() {
        return _uploadConfigProperties.getUploadMaxFileSize().toBytes();
    }

    @Override
    public long getMaxRequestSize() {
        return _uploadConfigProperties.getUploadMaxFileSize().toBytes();
    }
}
