/*
 * Produces random 20-character link IDs, each character drawn from 62 digits and letters by one
 * SecureRandom that all calls share.
 */
package de.braretix.drive.persistence.publiclinks;

import java.security.SecureRandom;
import java.util.Random;

import org.springframework.stereotype.Service;

/**
 * Generator for Base62 IDs meaning only digits and letters are allowed.
 *
 */
@Service
public class Base62IDGenerator implements IDGenerator {

    private static final Random RNG = new SecureRandom();

    private static final char[] CHARS_FOR_RANDOM_ID = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray(); //$NON-NLS-1$

    private static final int ID_LENGTH = 20;

    @Override
    public String randomID() {
        final StringBuilder sb = new StringBuilder(ID_LENGTH);
        // The loop bound is the builder's capacity. This equals ID_LENGTH because 20 appends never
        // push the length past the capacity set in the constructor.
        for (int i = 0; i < sb.capacity(); i++) {
            sb.append(CHARS_FOR_RANDOM_ID[RNG.nextInt(CHARS_FOR_RANDOM_ID.length)]);
        }
        return sb.toString();
    }

}
