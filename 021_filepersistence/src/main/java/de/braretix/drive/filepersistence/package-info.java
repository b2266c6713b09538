/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package de.braretix.drive.filepersistence;

import org.jspecify.annotations.NullMarked;
