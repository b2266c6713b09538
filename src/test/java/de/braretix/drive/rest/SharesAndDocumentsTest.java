/*
 * Exercises shares, the document tree, temporary uploads and search through the REST API. Each
 * test uses its own person and share. The first test creates, lists, inspects, unsubscribes and
 * resubscribes a share. The second builds a folder under the share's root, uploads a file into it,
 * lists by folder and by item, renames the folder and shows a blank name is refused. The third
 * uploads a temporary file and searches for a term that matches nothing.
 */
package de.braretix.drive.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

/** Shares, subscriptions, items, the document tree, uploads, temp files, search. */
class SharesAndDocumentsTest extends RestTest {

    @Test
    void sharesAreCreatedListedAndSubscribed() throws Exception {
        person(21);
        final String shareId = JsonPath.read(share(21, "Team"), "$.itemId");
        _mvc.perform(as(21, get("/api/shares"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.itemId == '" + shareId + "')].name").value("Team"));
        _mvc.perform(as(21, get("/api/shares/" + shareId))).andExpect(status().isOk())
                .andExpect(jsonPath("$.permissions[0].perms").value("manage"));
        // Unsubscribing and subscribing again both answer 200 for the share's own creator.
        _mvc.perform(as(21, post("/api/shares/subscriptions/" + shareId + "/unsubscribe"))).andExpect(status().isOk());
        _mvc.perform(as(21, post("/api/shares/subscriptions/" + shareId + "/subscribe"))).andExpect(status().isOk());
        _mvc.perform(as(21, get("/api/item/" + shareId))).andExpect(status().isOk())
                .andExpect(jsonPath("$.itemId").value(shareId));
        // A random share id written as SHARE,<uuid> answers 404.
        _mvc.perform(as(21, get("/api/shares/SHARE," + UUID.randomUUID()))).andExpect(status().isNotFound());
    }

    @Test
    void foldersAndFilesAreCreatedListedAndRenamed() throws Exception {
        person(22);
        final String share = share(22, "Docs");
        final String shareId = JsonPath.read(share, "$.itemId");
        final String root = JsonPath.read(share, "$.rootFolderId");

        // The create response body is the new folder's id as a bare JSON string.
        final String folder = JsonPath.read(_mvc.perform(as(22, post("/api/document")
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"parentId\":\"" + root + "\",\"name\":\"Plans\",\"type\":\"FOLDER\"}")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$");
        // The upload answers with the id of the folder it stored into.
        _mvc.perform(as(22, multipart("/api/documents/" + folder + "/upload")
                .file(new MockMultipartFile("files", "a.txt", "text/plain", "abc".getBytes()))))
                .andExpect(status().isOk()).andExpect(jsonPath("$").value(folder));
        _mvc.perform(as(22, get("/api/documents/folder/" + folder))).andExpect(status().isOk())
                .andExpect(jsonPath("$.documents[0].documentType").value("FILE"))
                .andExpect(jsonPath("$.documents[0].name").value("a.txt"));
        // Listing by the share item shows the top-level folder, Plans, while the file sits one
        // level down.
        _mvc.perform(as(22, get("/api/documents/item/" + shareId))).andExpect(status().isOk())
                .andExpect(jsonPath("$.documents[0].name").value("Plans"));

        _mvc.perform(as(22, put("/api/documents/folder/" + folder).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Old plans\"}"))).andExpect(status().isOk());
        // A name of a single space counts as empty and is refused with
        // INVALID_EMPTY_DOCUMENT_NAME. The folder keeps "Old plans", as checked next.
        _mvc.perform(as(22, put("/api/documents/folder/" + folder).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\" \"}"))).andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.errorCode").value("INVALID_EMPTY_DOCUMENT_NAME"));
        _mvc.perform(as(22, get("/api/documents/document/" + folder))).andExpect(status().isOk())
                .andExpect(jsonPath("$.document.name").value("Old plans"));
    }

    @Test
    void tempFilesAreStoredAndSearchAnswers() throws Exception {
        person(23);
        // The temporary upload answers with one entry per uploaded file, here exactly one.
        _mvc.perform(as(23, multipart("/api/tmp/upload")
                .file(new MockMultipartFile("files", "t.txt", "text/plain", "abc".getBytes()))))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1));
        // A query that matches nothing still answers 200, with numberOfDocs 0.
        _mvc.perform(as(23, get("/api/documents/search").param("query", "nothing-like-this")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.numberOfDocs").value(0));
    }
}
