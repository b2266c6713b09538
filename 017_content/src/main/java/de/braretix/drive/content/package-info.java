/**
 * Treats types in this package as non-null unless annotated Nullable.
 */
@NullMarked
package de.braretix.drive.content;

import org.jspecify.annotations.NullMarked;
