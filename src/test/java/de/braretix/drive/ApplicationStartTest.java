/*
 * Smoke test that the shared Drive server context starts and that an API request without
 * credentials is refused.
 */
package de.braretix.drive;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

class ApplicationStartTest extends DriveServerTest {

    @Autowired
    private MockMvc _mockMvc;

    @Test
    void serverStartsAndRefusesAnUnsignedRequest() throws Exception {
        // No token or auth header is set, so a 401 Unauthorized shows that authentication guards
        // this path once the context is up.
        _mockMvc.perform(get("/api/shares")).andExpect(status().isUnauthorized());
    }
}
