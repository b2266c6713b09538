/*
 * Covers the routes that reach files outside the plain document API: desktop sync tokens, the MS
 * Teams launcher, folder zips and image previews. Most tests first upload one file into a fresh
 * share through the upload helper and keep either the root folder id or the file id. The sync test
 * also writes its domain prefix and signing key into ZooKeeper before asking for a sync URI.
 * Token-carrying routes are then called without the sign-in header, so the token in the path or in
 * the preview link is the only credential.
 */
package de.braretix.drive.rest;

import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.jayway.jsonpath.JsonPath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;

/** Desktop sync, the MS Teams launcher, folder zip download, previews with and without sign-in. */
class SyncPreviewsAndZipTest extends RestTest {

    /**
     * Used to write the sync settings nodes that the file sync URI depends on.
     */
    @Autowired
    private CuratorFramework _zookeeper;

    /** Uploads a file into a new share's root folder and returns {rootFolderId, fileId}. */
    private String[] upload(final long personId, final String name, final byte[] content) throws Exception {
        // The share is always named "Sync", which is why the zip download is named Sync.zip.
        final String root = JsonPath.read(share(personId, "Sync"), "$.rootFolderId");
        _mvc.perform(as(personId, multipart("/api/documents/" + root + "/upload")
                .file(new MockMultipartFile("files", name, null, content)))).andExpect(status().isOk());
        // Taking documents[0] as the uploaded file relies on the fresh share's root holding
        // nothing else.
        return new String[] {root, JsonPath.read(_mvc.perform(as(personId, get("/api/documents/folder/" + root)))
                .andReturn().getResponse().getContentAsString(), "$.documents[0].id")};
    }

    @Test
    void theDesktopAppReadsAFileThroughItsSyncToken() throws Exception {
        person(41);
        final String file = upload(41, "s.txt", "sync".getBytes())[1];
        // The domain prefix node's parents may not exist yet, hence creatingParentsIfNeeded;
        // orSetData lets a later run overwrite the node.
        _zookeeper.create().orSetData().creatingParentsIfNeeded().forPath("/just/url/systemDomainPrefix",
                "https://drive.example.org".getBytes());
        // A 32-byte key is written under the sync node and used to sign the sync tokens.
        _zookeeper.create().orSetData().forPath("/just/drive/sync/jwtKey", new byte[32]);
        final String[] uri = new String[1];
        // The call is repeated until fileSyncURI comes back non-null. The one-element array lets
        // the lambda hand the last value out of the await.
        await().until(() -> (uri[0] = JsonPath.read(_mvc.perform(as(41, get("/api/documents/filesync-uri/" + file)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.fileSyncURI")) != null);
        final String jwt = uri[0].substring("just-filesync://".length());

        // No sign-in header is sent, so these calls succeed on the path token alone.
        _mvc.perform(get("/sync/fileversion/" + jwt + "/accessInfo")).andExpect(status().isOk())
                .andExpect(jsonPath("$.allowedActions", hasItem("DOCUMENT_WRITE")))
                .andExpect(jsonPath("$.currentUserOwnsLock").value(false));
        _mvc.perform(get("/sync/fileversion/" + jwt + "/download")).andExpect(status().isOk())
                .andExpect(content().string("sync"));
        _mvc.perform(as(41, get("/api/documents/last-filesync-usage"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.versionId").exists());
        // a token whose signature does not match
        _mvc.perform(get("/sync/fileversion/" + jwt.substring(0, jwt.lastIndexOf('.') + 1) + "c2lnbmF0dXJl/download"))
                .andExpect(status().isForbidden());
    }

    @Test
    void theMsTeamsLauncherKeepsOnlyAFilesyncTarget() throws Exception {
        final MockHttpSession session = new MockHttpSession();
        // A just-filesync target is kept in the session and the caller is redirected to the bare
        // launcher URL.
        _mvc.perform(get("/sync/ms-teams-launcher").param("targetUrl", "just-filesync://abc").session(session))
                .andExpect(redirectedUrl("/sync/ms-teams-launcher"));
        _mvc.perform(get("/sync/ms-teams-launcher/target").session(session)).andExpect(status().isOk())
                .andExpect(jsonPath("$.targetUrl").value("just-filesync://abc"));

        // A fresh session makes sure the empty target below is not left over from the first
        // session.
        final MockHttpSession other = new MockHttpSession();
        // A target with any other scheme is not stored; the launcher page is rendered directly
        // instead.
        _mvc.perform(get("/sync/ms-teams-launcher").param("targetUrl", "https://example.org").session(other))
                .andExpect(view().name("filesync/openinteams"));
        _mvc.perform(get("/sync/ms-teams-launcher/target").session(other))
                .andExpect(jsonPath("$.targetUrl").value(""));
    }

    @Test
    void aFolderIsDownloadedAsZip() throws Exception {
        person(42);
        final String root = upload(42, "z.txt", "zip".getBytes())[0];
        // "PK" is the leading signature of a zip archive.
        _mvc.perform(as(42, get("/api/documents/folder/" + root + "/zip"))).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", startsWith("attachment; filename=\"Sync.zip\"")))
                .andExpect(content().contentType("application/zip")).andExpect(content().string(startsWith("PK")));
        // An unknown folder id gives 404 rather than an empty archive.
        _mvc.perform(as(42, get("/api/documents/folder/" + UUID.randomUUID() + "/zip")))
                .andExpect(status().isNotFound());

        // a reader without the download right
        PERMISSION_GRANTS.put("PROFILE,44", List.of("READ", "READ_PRIVATE"));
        _mvc.perform(as(person(44), get("/api/documents/folder/" + root + "/zip"))).andExpect(status().isForbidden());
        // The grant is dropped again so later tests do not see it.
        PERMISSION_GRANTS.remove("PROFILE,44");
    }

    @Test
    void anImagePreviewIsServedWithAndWithoutSignIn() throws Exception {
        person(43);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2×2 PNG is produced in memory so the upload is a real image.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        final String file = upload(43, "p.png", png.toByteArray())[1];

        // The preview bytes must equal the uploaded bytes, so this small image is served as it is.
        _mvc.perform(as(43, get("/api/previews/image/" + file))).andExpect(status().isOk())
                .andExpect(content().contentType("image/png")).andExpect(content().bytes(png.toByteArray()));
        // The response body is the bare access token, used as a path segment below.
        final String token = _mvc.perform(as(43, get("/api/previews/preview/" + file + "/accessToken")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        _mvc.perform(get("/api/unauthenticated/previewImage/" + token)).andExpect(status().isOk())
                .andExpect(content().bytes(png.toByteArray()));

        // A negative width is rejected with 400.
        _mvc.perform(as(43, get("/api/previews/image/" + file).param("width", "-1")))
                .andExpect(status().isBadRequest());
        // An unreadable token gives 403 here, where the signed routes give 401.
        _mvc.perform(get("/api/unauthenticated/previewImage/not-a-token")).andExpect(status().isForbidden());
    }
}
