/*
 * Enum whose single constant, OK, serves as a fixed status value.
 */
package de.braretix.drive.rest.models;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public enum SimpleReturnStatus {
    OK
}
