package de.braretix.drive.business.judo.judoclient.model;

/**
 * Subclasses return their id, which becomes the message's identifying key.
 */
public abstract class Keyable {

    /**
     * Should return a single non-empty string that is unique for object.
     */
    public abstract String key();
}
