/*
 * Exercises sign-in and the start-up configuration through the full MVC stack. A request signed
 * for a person reaches its controller and reports that person as the current user. Unsigned or
 * badly signed requests get 401. A tenant manager's setting changes show up in both the internal
 * settings and the public config.
 */
package de.braretix.drive.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/** Sign-in, start-up configuration, internal endpoints, logout. */
class SignInAndConfigTest extends RestTest {

    @Test
    void aSignedRequestReachesItsControllerAndAnUnsignedOneIsRefused() throws Exception {
        person(11);
        // The reported current user is "11", so as(11, ...) signs the request as the person
        // prepared just before.
        _mvc.perform(as(11, get("/api/config"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.currentUser").value("11"))
                .andExpect(jsonPath("$.newFileTypes[0]").value("docx"));
        // Neither a missing header nor one holding a value that is not a token gets past sign-in.
        _mvc.perform(get("/api/config")).andExpect(status().isUnauthorized());
        _mvc.perform(get("/api/config").header("just-token", "not-a-token")).andExpect(status().isUnauthorized());
        // /internal is open to the filter chain, but its handlers still need the caller
        _mvc.perform(get("/internal/settings")).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.errorCode").value("UNAUTHORIZED"));
        // The info endpoint is reached with the same signed header as the API.
        _mvc.perform(as(11, get("/actuator/info"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.VERSION").value("26.8.0-6459"));
        _mvc.perform(as(11, get("/api/user/logout"))).andExpect(status().isOk());
    }

    @Test
    void aTenantManagerSwitchesPublicLinksOn() throws Exception {
        person(12);
        // The flag written through the internal settings is read back twice: from the internal
        // endpoint and from the public config.
        _mvc.perform(as(12, patch("/internal/settings/publicLinks/true"))).andExpect(status().isOk());
        _mvc.perform(as(12, get("/internal/settings"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.publicLinksEnabled").value(true));
        _mvc.perform(as(12, get("/api/config"))).andExpect(jsonPath("$.publicLinksEnabled").value(true));
        // The antivirus issue list is only queried while antivirus is switched on, and it starts
        // empty.
        _mvc.perform(as(12, patch("/internal/settings/antivirus/true"))).andExpect(status().isOk());
        _mvc.perform(as(12, get("/internal/antivirus/issues"))).andExpect(status().isOk())
                .andExpect(jsonPath("$.totalCount").value(0));
        _mvc.perform(as(12, patch("/internal/settings/antivirus/false"))).andExpect(status().isOk());
        // Unlike /internal/settings, the status endpoint answers without any signed caller.
        _mvc.perform(get("/internal/status")).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("ok"));
    }
}
