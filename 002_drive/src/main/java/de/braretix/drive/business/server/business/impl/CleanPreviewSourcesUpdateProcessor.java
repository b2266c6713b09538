/*
 * Update step that deletes preview sources through the JudoClient, once per processor version, for
 * runtime versions from "13.6.0" on.
 */
package de.braretix.drive.business.server.business.impl;

import de.braretix.drive.business.judo.JudoClient;
import de.braretix.drive.business.server.business.DriveVersionUpdateProcessor;
import de.braretix.drive.business.server.business.UpdateBehaviour;
import de.braretix.drive.common.versionupdate.model.UpdateProcessorType;

import org.springframework.stereotype.Service;

@Service
public class CleanPreviewSourcesUpdateProcessor implements DriveVersionUpdateProcessor {

    private static final UpdateProcessorType UPDATE_PROCESSOR_TYPE = new UpdateProcessorType(
            "CLEAN_PREVIEW_SOURCES");

    private final JudoClient _judoClient;

    public CleanPreviewSourcesUpdateProcessor(final JudoClient judoClient) {
        _judoClient = judoClient;
    }

    @Override
    public boolean preconditionsMet() {
        // While the client reports itself unavailable, the version service leaves the step
        // REQUIRED and tries it again 30 seconds later. The step therefore runs only after the
        // client becomes available.
        return _judoClient.isAvailable();
    }

    @Override
    public UpdateProcessorType getProcessorType() {
        return UPDATE_PROCESSOR_TYPE;
    }

    @Override
    public UpdateBehaviour getUpdateBehaviour() {
        return UpdateBehaviour.onceForVersion(this, "13.6.0");
    }

    @Override
    public void process() {
        _judoClient.deletePreviewSources();
    }

    @Override
    public int getProcessorVersion() {
        // With version 1, a completion recorded with version 0 still triggers one more run.
        return 1;
    }
}
