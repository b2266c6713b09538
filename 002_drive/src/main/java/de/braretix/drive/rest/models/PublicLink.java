/*
 * Immutable description of a public link to a document: its expiry, creator, creation time, URL
 * and whether a password protects it.
 */
package de.braretix.drive.rest.models;

import de.braretix.drive.common.document.model.DocumentId;

import java.time.Instant;

public record PublicLink(
    String id,
    DocumentId documentId,
    Instant expirationDate,
    Person creator,
    Instant creationDate,
    String url,
    boolean passwordProtected) {}
