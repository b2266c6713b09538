package de.braretix.drive.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultHandlers.print;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

class ProbeTest extends RestTest {
    @Test
    void probe() throws Exception {
        _mvc.perform(as(7, get("/api/config"))).andDo(print());
        _mvc.perform(as(7, post("/api/shares").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Team\",\"members\":{}}"))).andDo(print());
        _mvc.perform(as(7, get("/api/shares"))).andDo(print());
    }
}
