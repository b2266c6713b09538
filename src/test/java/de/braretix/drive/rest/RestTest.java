package de.braretix.drive.rest;

import com.sun.net.httpserver.HttpServer;

import de.braretix.drive.DriveServerTest;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** Base of the REST tests: requests through MockMvc, signed in with a token made from the keys of application.yml. */
public abstract class RestTest extends DriveServerTest {

    protected static final UUID TENANT = UUID.randomUUID();

    private static final JsonMapper JSON = JsonMapper.builder().build();

    /** The permission service: grants every role asked for, knows no other roles or visibilities. */
    private static final HttpServer PERMISSIONS = startPermissionService();

    private static HttpServer startPermissionService() {
        try {
            final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().getPath();
                final Map<String, Object> answer = new java.util.HashMap<>();
                if (path.equals("/has")) {
                    final JsonNode request = JSON.readTree(exchange.getRequestBody());
                    request.get("rolesToResolve").forEach(role -> answer.put(role.asString(), "OK"));
                }
                final byte[] body = (path.equals("/consumerOffsets/waitFor") ? "true" : JSON.writeValueAsString(answer))
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void permissionService(final DynamicPropertyRegistry registry) {
        registry.add("just-permission.api.url", () -> "http://localhost:" + PERMISSIONS.getAddress().getPort());
    }

    @Autowired
    protected MockMvc _mvc;

    @Value("${jwt.publicKey}")
    private String _publicKey;

    @Value("${jwt.privateKey}")
    private String _privateKey;

    /** A nested JWT as the sign-in service issues it: signed with the private key, encrypted to the public key. */
    protected String token(final long personId) throws Exception {
        final KeyFactory keys = KeyFactory.getInstance("RSA");
        final JwtClaims claims = new JwtClaims();
        claims.setSubject(Long.toString(personId));
        claims.setClaim("tenantId", "TENANT," + TENANT);
        claims.setExpirationTimeMinutesInTheFuture(10);
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setKey(keys.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(_privateKey))));
        final JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setKey(keys.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(_publicKey))));
        jwe.setPayload(jws.getCompactSerialization());
        return jwe.getCompactSerialization();
    }

    protected <B extends MockHttpServletRequestBuilder> B as(final long personId, final B request) throws Exception {
        request.header("just-token", token(personId));
        return request;
    }
}
