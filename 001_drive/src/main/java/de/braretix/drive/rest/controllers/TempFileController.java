/*
 * Accepts a multipart upload of one or more files under the hidden /api/tmp path and stores them
 * as temporary files owned by the caller. Each uploaded part becomes a byte source with its file
 * name. The whole batch goes to TempFileService together with the caller's person id, and the
 * response is the set of ids the service assigned.
 */
package de.braretix.drive.rest.controllers;

import static com.google.common.collect.FluentIterable.from;
import static de.braretix.drive.rest.util.MultipartUtil.MULTIPART_FILE_TO_BYTESOURCE;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;

import de.braretix.drive.business.authorization.AuthorizationContext;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.file.TempFileService;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.person.model.PersonId;

import io.swagger.v3.oas.annotations.Hidden;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/api/tmp", produces = APPLICATION_JSON_VALUE)
@Hidden
@ParametersAreNonnullByDefault
public class TempFileController {

    private final TempFileService _tempFileService;

    @Autowired
    public TempFileController(final TempFileService tempFileService) {
        _tempFileService = tempFileService;
    }

    @RequestMapping(method = RequestMethod.POST, path = "/upload")
    @Nonnull public ImmutableSet<TempFileId> uploadFiles(
            final AuthorizationContext authCtx,
            @RequestParam("files") MultipartFile... files) {
        PersonId personId = authCtx.getPersonId();
        // Guava's transform is lazy, so each multipart file is converted only when the service
        // iterates the sequence, not at this line.
        FluentIterable<ByteSourceWithFilename> byteSources
                = from(files).transform(MULTIPART_FILE_TO_BYTESOURCE);
        // The service returns a map keyed by temp file id, and only the keys are sent back to the
        // client.
        return _tempFileService.addTempFiles(byteSources, personId).keySet();
    }

}
