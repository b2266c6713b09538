/*
 * Drives public links, file details, file versions, previews, the virus scanner and the desktop
 * sync endpoint through MockMvc. Each test creates its own person. That person gets a share
 * holding one file, l.txt, with content "abc", and later assertions compare against that name and
 * body. A public link is created with a password and then opened without a token, first with the
 * wrong password and then with the right one.
 */
package de.braretix.drive.rest;

import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

/** Public links, file details and versions, previews, virus scanner, desktop sync. */
class PublicLinksAndFilesTest extends RestTest {

    /**
     * Creates a share named "Links", uploads one file into its root and returns the id of the
     * first listed document, which is that file since the root holds nothing else.
     */
    private String uploadFile(final long personId) throws Exception {
        final String root = JsonPath.read(share(personId, "Links"), "$.rootFolderId");
        _mvc.perform(as(personId, multipart("/api/documents/" + root + "/upload")
                .file(new MockMultipartFile("files", "l.txt", "text/plain", "abc".getBytes()))))
                .andExpect(status().isOk());
        return JsonPath.read(_mvc.perform(as(personId, get("/api/documents/folder/" + root)))
                .andReturn().getResponse().getContentAsString(), "$.documents[0].id");
    }

    @Test
    void aPasswordLinkAsksForItsPassword() throws Exception {
        person(31);
        // Turns public links on in the tenant settings before any link is created.
        _mvc.perform(as(31, patch("/internal/settings/publicLinks/true"))).andExpect(status().isOk());
        final String file = uploadFile(31);
        // The password travels in the JSON body, and the response's id is the link token used
        // under /s/.
        final String link = JsonPath.read(_mvc.perform(as(31, post("/api/documents/file/" + file + "/publicLink")
                .contentType(MediaType.APPLICATION_JSON).content("{\"password\":\"secret\"}")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$.id");
        _mvc.perform(as(31, get("/api/documents/file/" + file + "/publicLink"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].id").value(link));

        // A wrong password answers with a view whose model message is "Wrong password" instead of
        // the file.
        _mvc.perform(post("/s/" + link).param("password", "wrong"))
                .andExpect(model().attribute("message", "Wrong password"));
        // The right password streams the file as an attachment named l.txt.
        _mvc.perform(post("/s/" + link).param("password", "secret")).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", startsWith("attachment; filename=\"l.txt\"")))
                .andExpect(content().string("abc"));
        // An unknown link token answers 404.
        _mvc.perform(get("/s/" + UUID.randomUUID())).andExpect(status().isNotFound());
    }

    @Test
    void fileDetailsVersionsAndPreviewsAnswer() throws Exception {
        person(32);
        final String file = uploadFile(32);
        _mvc.perform(as(32, get("/api/documents/" + file + "/download"))).andExpect(status().isOk())
                .andExpect(content().string("abc"));
        _mvc.perform(as(32, get("/api/documents/document/file/" + file))).andExpect(status().isOk())
                .andExpect(jsonPath("$.document.name").value("l.txt"));
        // The first listed version's id is used for the version download and the rescan below.
        final String version = JsonPath.read(_mvc.perform(as(32, get("/api/documents/file/" + file + "/versions")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$[0].versionId");
        _mvc.perform(as(32, get("/api/documents/fileversion/" + version + "/download"))).andExpect(status().isOk())
                .andExpect(content().string("abc"));
        // Person 33 is not a member of 32's share. Even with READ and READ_PRIVATE granted, the
        // version download answers 403. The grant is removed right after.
        PERMISSION_GRANTS.put("PROFILE,33", List.of("READ", "READ_PRIVATE"));
        // person returns its argument, so it can be nested directly inside as.
        _mvc.perform(as(person(33), get("/api/documents/fileversion/" + version + "/download")))
                .andExpect(status().isForbidden());
        PERMISSION_GRANTS.remove("PROFILE,33");
        _mvc.perform(as(32, post("/api/virusscanner/rescan/" + version))).andExpect(status().isOk());
        // A thumbnail for a random id answers 404.
        _mvc.perform(as(32, get("/api/previews/thumbnail/" + UUID.randomUUID())
                .param("width", "64").param("height", "64"))).andExpect(status().isNotFound());
        // A malformed sync token is rejected with a 4xx status, without any sign-in header.
        _mvc.perform(get("/sync/fileversion/not-a-token/accessInfo")).andExpect(status().is4xxClientError());
    }
}
