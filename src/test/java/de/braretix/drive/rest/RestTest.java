/*
 * Subclasses store people with person, create shares with share, and send every signed-in request
 * through as, which puts a freshly built token in a header. token puts the person id and the fixed
 * TENANT into the claims, signs them with RSA-SHA256 and then encrypts the result with
 * RSA-OAEP-256 and AES-128-CBC-HMAC-SHA-256. person stores its people with the same "TENANT," +
 * TENANT string that token puts in the tenantId claim.
 */
package de.braretix.drive.rest;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.braretix.drive.DriveServerTest;
import de.braretix.drive.business.person.PersonModificationService;
import de.braretix.drive.common.person.model.PersonId;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.AbstractMockHttpServletRequestBuilder;

import tools.jackson.databind.json.JsonMapper;

/** Base of the REST tests: requests through MockMvc, signed in with a token made from the keys of application.yml. */
public abstract class RestTest extends DriveServerTest {

    /**
     * Static, so every request and every subclass in one JVM share a single tenant.
     */
    protected static final UUID TENANT = UUID.randomUUID();

    private static final JsonMapper JSON = JsonMapper.builder().build();

    @Autowired
    protected MockMvc _mvc;

    @Autowired
    private PersonModificationService _persons;

    /**
     * Base64 of an X.509-encoded RSA public key, decoded in token.
     */
    @Value("${jwt.publicKey}")
    private String _publicKey;

    /**
     * Base64 of a PKCS#8-encoded RSA private key, decoded in token.
     */
    @Value("${jwt.privateKey}")
    private String _privateKey;

    /** A nested JWT as the sign-in service issues it: signed with the private key, encrypted to the public key. */
    protected String token(final long personId) throws Exception {
        final KeyFactory keys = KeyFactory.getInstance("RSA");
        final JwtClaims claims = new JwtClaims();
        claims.setSubject(Long.toString(personId));
        claims.setClaim("tenantId", "TENANT," + TENANT);
        // Tokens live for ten minutes, and as builds a new one for every request, so even long
        // test runs never send an expired one.
        claims.setExpirationTimeMinutesInTheFuture(10);
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        jws.setKey(keys.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(_privateKey))));
        final JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
        // The content type JWT marks the encrypted payload as a nested token.
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setKey(keys.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(_publicKey))));
        // The compact signed token becomes the plaintext that the public key encrypts, so signing
        // must be finished before this line.
        jwe.setPayload(jws.getCompactSerialization());
        return jwe.getCompactSerialization();
    }

    /** Stores a person of the tenant, as the people topic would. */
    protected long person(final long personId) {
        _persons.savePerson(new PersonId(personId), "p" + personId + "@example.org", "Person " + personId, "Person",
                Long.toString(personId), "", "", true, false, false, "TENANT," + TENANT);
        // Returning the id lets calls nest, as in as(person(33), …).
        return personId;
    }

    /** Creates a share of the signed-in person and returns its JSON. */
    protected String share(final long personId, final String name) throws Exception {
        // An empty members object creates the share with only its creator. The returned JSON
        // carries itemId and rootFolderId, which subclasses read.
        return _mvc.perform(as(personId, post("/api/shares").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"" + name + "\",\"members\":{}}")))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /**
     * The self-typed builder parameter returns the caller's own builder type, so the result can go
     * straight to perform. Header name and token are set on every call.
     */
    protected <B extends AbstractMockHttpServletRequestBuilder<B>> B as(final long personId, final B request) throws Exception {
        request.header("just-token", token(personId));
        return request;
    }
}
