/*
 * Immutable request body holding a new expiration date and an optional password for a public link.
 * Jackson fills it through the annotated constructor, and both getters may return null.
 */
package de.braretix.drive.rest.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class PublicLinkUpdate {
    private final @Nullable DateTime _expirationDate;
    private final @Nullable String _password;

    /**
     * "expirationDate" is declared required, but its value may still be null; an absent "password"
     * arrives as null.
     */
    public PublicLinkUpdate(@JsonProperty(value = "expirationDate", required = true) @Nullable final DateTime expirationDate,
                            @JsonProperty("password") @Nullable final String password) {
        _expirationDate = expirationDate;
        _password = password;
    }

    @CheckForNull
    public DateTime getExpirationDate() {
        return _expirationDate;
    }

    @CheckForNull
    public String getPassword() {
        return _password;
    }
}
