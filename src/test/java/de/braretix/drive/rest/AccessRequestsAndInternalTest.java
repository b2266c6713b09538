/*
 * Drives access requests and the internal endpoints through MockMvc. In the first test, person 52
 * asks for access to a share owned by 51. Person 51 lists the request and then posts 52's role,
 * after which nothing is pending. The second test calls the internal job endpoints without a
 * token. It then shows that deleting a folder through the internal file endpoint is refused to a
 * person holding only READ, and succeeds for the share's owner.
 */
package de.braretix.drive.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Access requests to shares, and the internal endpoints that change data. */
class AccessRequestsAndInternalTest extends RestTest {

    @Test
    void anAccessRequestIsListedAndRejected() throws Exception {
        person(51);
        person(52);
        final String share = share(51, "Closed");
        final String shareId = JsonPath.read(share, "$.itemId");
        final String root = JsonPath.read(share, "$.rootFolderId");

        // Access is requested through the share's root folder id, not its item id.
        _mvc.perform(as(52, post("/api/shares/" + root + "/requestAccess"))).andExpect(status().isOk());
        _mvc.perform(as(51, get("/api/shares/" + shareId + "/pendingAccessRequests"))).andExpect(status().isOk())
                .andExpect(jsonPath("$[0].id").value("52"));
        _mvc.perform(as(51, post("/api/shares/" + shareId + "/pendingAccessRequests")
                .contentType(MediaType.APPLICATION_JSON).content("[\"PROFILE,52\"]"))).andExpect(status().isOk());
        _mvc.perform(as(51, get("/api/shares/" + shareId + "/pendingAccessRequests")))
                .andExpect(jsonPath("$.length()").value(0));
        // An unknown id answers 404.
        _mvc.perform(as(52, post("/api/shares/" + UUID.randomUUID() + "/requestAccess")))
                .andExpect(status().isNotFound());
    }

    @Test
    void internalJobsRunAndAFileIsDeletedOnlyWithTheRight() throws Exception {
        person(53);
        person(54);
        final String root = JsonPath.read(share(53, "Internal"), "$.rootFolderId");
        // The create response body is the new folder's id as a bare JSON string, so the path "$"
        // reads it.
        final String folder = JsonPath.read(_mvc.perform(as(53, post("/api/document")
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"parentId\":\"" + root + "\",\"name\":\"Old\",\"type\":\"FOLDER\"}")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(), "$");

        // These internal calls carry no sign-in header and are still expected to answer 200.
        _mvc.perform(post("/internal/publishDrivePermissions")).andExpect(status().isOk());
        _mvc.perform(post("/internal/runItemPurgeJob")).andExpect(status().isOk());
        _mvc.perform(post("/internal/runDriveHistoryCompactionJob")).andExpect(status().isOk());
        _mvc.perform(delete("/internal/deletePreviewSources")).andExpect(status().isOk());

        // Grants only READ to person 54 through the inherited PERMISSION_GRANTS map. The entry is
        // removed straight after, so it cannot leak into later requests.
        PERMISSION_GRANTS.put("PROFILE,54", List.of("READ"));
        _mvc.perform(as(54, delete("/internal/file/" + folder + "/delete"))).andExpect(status().isForbidden());
        PERMISSION_GRANTS.remove("PROFILE,54");
        // The owner may delete, and the root folder then lists no documents.
        _mvc.perform(as(53, delete("/internal/file/" + folder + "/delete"))).andExpect(status().isOk());
        _mvc.perform(as(53, get("/api/documents/folder/" + root))).andExpect(jsonPath("$.documents.length()").value(0));
    }
}
