package de.braretix.drive.common.util;

import java.util.regex.Pattern;

public final class FileExtensionSanitizer {

  private static final Pattern NON_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9]");

  private FileExtensionSanitizer() {
  }

  /** Removes every character but the ASCII letters and digits, so that an extension is safe in a file name. */
  public static String stripNonAlphanumericContent(String input) {
    return NON_ALPHANUMERIC.matcher(input).replaceAll("");
  }
}
