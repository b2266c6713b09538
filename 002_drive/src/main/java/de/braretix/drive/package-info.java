@NullMarked
package de.braretix.drive;

import org.jspecify.annotations.NullMarked;
