/*
 * Takes temp files through their life cycle against the storage stub of the test base: upload into
 * temp storage, move into an item, copy back into temp storage, then cleanup by age. Storage is
 * checked by matching the storage id as a path suffix in the stub's file map. The second test
 * narrows the allowed MIME types on the shared config bean and restores them in a finally block.
 */
package de.braretix.drive.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteSource;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.common.FileUploadConfigProperties;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.exception.InvalidMimeTypeException;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.MimeType;

/** Temp files through the built services and the loopback Storage Server of the test base. */
class TempFileServiceTest extends DriveServerTest {

    private static final PersonId OWNER = new PersonId(7);

    @Autowired
    private TempFileService _tempFiles;
    @Autowired
    private AuthorizationContextProvider _contexts;
    @Autowired
    private FileUploadConfigProperties _uploadConfig;

    /**
     * Wraps the UTF-8 bytes of the content under the given name; Optional.absent() leaves the
     * third field empty.
     */
    private static ByteSourceWithFilename source(final String name, final String content) {
        return new ByteSourceWithFilename(ByteSource.wrap(content.getBytes(StandardCharsets.UTF_8)), name, Optional.absent());
    }

    /**
     * True when any stored path ends with the file's storage id.
     */
    private static boolean stored(final TempFileBO file) {
        return STORAGE.files.keySet().stream().anyMatch(path -> path.endsWith(file.getStorageId().getId()));
    }

    @Test
    void tempFilesAreStoredMovedIntoAnItemCopiedBackAndCleanedUp() {
        final TenantId tenant = new TenantId(UUID.randomUUID());
        final TempFileId id = _tempFiles.addTempFiles(ImmutableList.of(source("a.txt", "abc")), OWNER, tenant)
                .keySet().iterator().next();
        final TempFileBO temp = _tempFiles.getTempFile(id);
        // The size 3 is the byte count of abc. The type text/plain is expected to be derived by
        // the service, since source() passes none.
        assertEquals(List.of("a.txt", "text/plain", 3L, true),
                List.of(temp.getName(), temp.getMimeType(), temp.getFileSize(), stored(temp)));

        final var ctx = _contexts.forPersonWithTenant(OWNER, tenant);
        // Moving needs an authorization context for person and tenant; the result map is keyed by
        // temp file id.
        final FileVersionBO file = _tempFiles.moveTempFilesToItem(Set.of(id),
                new ItemId(ItemType.SHARE, UUID.randomUUID()), ctx).get(id);
        // The item file reuses the temp file's storage id, and the temp record is gone afterwards.
        assertEquals(List.of("a.txt", temp.getStorageId()), List.of(file.getName(), file.getStorageId()));
        assertNull(_tempFiles.getTempFile(id));

        final TempFileId copy = _tempFiles.copyFilesToTempStorage(Set.of(file), OWNER, tenant).get(file.getDocumentId());
        final TempFileBO copied = _tempFiles.getTempFile(copy);
        assertEquals(List.of("a.txt", 3L, true), List.of(copied.getName(), copied.getFileSize(), stored(copied)));
        // Copying back writes a new storage object, so the copy and the item file have different
        // storage ids.
        assertNotEquals(file.getStorageId(), copied.getStorageId());

        // A cutoff one second in the future makes every existing temp file count as old.
        _tempFiles.deleteTempfilesOlderThan(Instant.now().plusSeconds(1));
        assertNull(_tempFiles.getTempFile(copy));
        // Cleanup removes the copy's stored object but keeps the one that now belongs to the item
        // file.
        assertEquals(List.of(false, true), List.of(stored(copied), stored(temp)));
    }

    @Test
    void onlyAllowedMimeTypesAreStored() {
        _uploadConfig.setAllowedMimeTypes(Set.of(MimeType.valueOf("text/*")));
        try {
            _tempFiles.addTempFiles(ImmutableList.of(source("a.txt", "abc")), OWNER, new TenantId(UUID.randomUUID()));
            assertThrows(InvalidMimeTypeException.class, () -> _tempFiles.addTempFiles(
                    ImmutableList.of(source("b.pdf", "%PDF-1.4\n")), OWNER, new TenantId(UUID.randomUUID())));
        } finally {
            // The empty set is written back even when an assertion fails, so the narrowed setting
            // does not leak into other tests that share the bean.
            _uploadConfig.setAllowedMimeTypes(Set.of());
        }
    }
}
