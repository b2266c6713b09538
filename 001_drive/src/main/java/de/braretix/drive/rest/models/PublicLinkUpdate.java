/*
 * Carries the two fields a client sends to change a public link, an expiration instant and a
 * password, both nullable and returned unchanged by the getters.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public class PublicLinkUpdate
{
    private final Instant _expirationDate;
    private final String _password;


    /**
     * Jackson binds through this constructor; required = true makes the expirationDate key
     * mandatory in the JSON, though its value may still be null.
     */
    public PublicLinkUpdate(
        @Nullable @JsonProperty(value = "expirationDate", required = true) final Instant expirationDate,
        @Nullable @JsonProperty(value = "password") final String password)
    {
        _expirationDate = expirationDate;
        _password = password;
    }


    @CheckForNull
    public Instant getExpirationDate()
    {
        return _expirationDate;
    }


    @CheckForNull
    public String getPassword()
    {
        return _password;
    }
}
