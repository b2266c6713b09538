package de.braretix.drive.business.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteSource;
import com.sun.net.httpserver.HttpServer;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.authorization.AuthorizationContextProvider;
import de.braretix.drive.business.document.ByteSourceWithFilename;
import de.braretix.drive.business.exception.InvalidMimeTypeException;
import de.braretix.drive.business.exception.PermissionDeniedException;
import de.braretix.drive.common.file.model.FileVersionBO;
import de.braretix.drive.common.file.model.TempFileBO;
import de.braretix.drive.common.file.model.TempFileId;
import de.braretix.drive.common.item.model.ItemId;
import de.braretix.drive.common.item.model.ItemType;
import de.braretix.drive.common.person.model.PersonId;
import de.braretix.drive.common.tenant.model.TenantId;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** Temp files through the built services, against a loopback storage server that records the actions it gets. */
class TempFileServiceTest extends DriveServerTest {

    private static final Pattern ACTION = Pattern.compile("name=\"action\"\r\n(?:[^\r\n]*\r\n)*?\r\n(\\w+)");
    private static final List<String> ACTIONS = new CopyOnWriteArrayList<>();
    private static final HttpServer STORAGE = startStorage();
    private static final PersonId OWNER = new PersonId(7);

    @Autowired
    private TempFileService _tempFiles;
    @Autowired
    private AuthorizationContextProvider _contexts;

    @DynamicPropertySource
    static void storage(final DynamicPropertyRegistry registry) {
        final String url = "http://localhost:" + STORAGE.getAddress().getPort() + "/";
        registry.add("just.drive.storage.url", () -> url);
        registry.add("just.drive.storage.uploadEndpointUrl", () -> url + "upload");
        registry.add("just.drive.allowed-mime-types", () -> "text/*");
    }

    private static HttpServer startStorage() {
        try {
            final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                final Matcher action = ACTION.matcher(
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
                if (action.find()) {
                    ACTIONS.add(action.group(1));
                }
                final byte[] ok = "ok".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, ok.length);
                exchange.getResponseBody().write(ok);
                exchange.close();
            });
            server.start();
            return server;
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ByteSourceWithFilename source(final String name, final String content) {
        return new ByteSourceWithFilename(ByteSource.wrap(content.getBytes(StandardCharsets.UTF_8)), name, Optional.absent());
    }

    @Test
    void tempFilesAreStoredMovedIntoAnItemCopiedBackAndCleanedUp() {
        final TenantId tenant = new TenantId(UUID.randomUUID());
        final TempFileId id = _tempFiles.addTempFiles(ImmutableList.of(source("a.txt", "abc")), OWNER, tenant)
                .keySet().iterator().next();
        final TempFileBO temp = _tempFiles.getTempFile(id);
        assertEquals(List.of("a.txt", "text/plain", 3L), List.of(temp.getName(), temp.getMimeType(), temp.getFileSize()));
        assertThrows(InvalidMimeTypeException.class,
                () -> _tempFiles.addTempFiles(ImmutableList.of(source("b.png", "\u0089PNG\r\n")), OWNER, tenant));

        final var ctx = _contexts.forPersonWithTenant(OWNER, tenant);
        final FileVersionBO file = _tempFiles.moveTempFilesToItem(Set.of(id),
                new ItemId(ItemType.SHARE, UUID.randomUUID()), ctx).get(id);
        assertEquals(List.of("a.txt", temp.getStorageId()), List.of(file.getName(), file.getStorageId()));
        assertNull(_tempFiles.getTempFile(id));
        // the platform item needs the platform writer role, which nobody has here
        assertThrows(PermissionDeniedException.class,
                () -> _tempFiles.moveTempFilesToItem(Set.of(id), new ItemId(ItemType.PLATFORM, UUID.randomUUID()), ctx));

        final TempFileId copy = _tempFiles.copyFilesToTempStorage(Set.of(file), OWNER, tenant).get(file.getDocumentId());
        final TempFileBO copied = _tempFiles.getTempFile(copy);
        assertEquals(List.of("a.txt", 3L), List.of(copied.getName(), copied.getFileSize()));
        assertNotEquals(file.getStorageId(), copied.getStorageId());
        assertEquals(List.of("saveFile", "copyFile"), List.copyOf(ACTIONS));

        _tempFiles.deleteTempfilesOlderThan(Instant.now().plusSeconds(1));
        assertNull(_tempFiles.getTempFile(copy));
        assertEquals("trashFile", ACTIONS.get(ACTIONS.size() - 1));
    }
}
