/*
 * Builds an attachment Content-Disposition header value for a file name and hands it to any header
 * setter passed as a name/value callback.
 */
package de.braretix.drive.rest.util;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;

public final class ContentDispositionUtil {

  private ContentDispositionUtil() {
  }

  public static String getContentDispositionValue(final String filename) {
    // Passing UTF-8 makes Spring encode the name so that non-ASCII characters survive.
    return ContentDisposition.attachment().filename(filename, StandardCharsets.UTF_8).build().toString();
  }

  public static void setContentDispositionAttachment(final BiConsumer<String, String> setHeader, final String filename) {
    setHeader.accept(HttpHeaders.CONTENT_DISPOSITION, getContentDispositionValue(filename));
  }
}
