/*
 * Helpers for writing ZIP archives to an HTTP response: escaping entry names and creating a UTF-8
 * ZIP stream.
 */
package de.braretix.drive.rest.util;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;

public class ZipUtil {
    public static String sanitizeFilename(String name) {
        // escape existing % so it cannot be confused with the replacements below
        name = name.replaceAll("%", "%%");

        // Because "%" was doubled first, "a/b%" becomes "a/b%%" and then "a%2Fb%%".
        return StringUtils.replaceEach(name,
                new String[]{"/", "<", ">", "\\", ":", "?", "*", "\"", "|"}, // characters that are not allowed
                new String[]{"%2F", "%3C", "%3E", "%5C", "%3A", "%3F", "%2A", "%22", "%7C"});
    }

    public static ZipArchiveOutputStream getZipArchiveOutputStream(HttpServletResponse response) throws IOException {
        // Writes straight into the response body; the caller must finish or close it so the
        // central directory gets written.
        ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(response.getOutputStream());
        zaos.setEncoding("UTF-8");
        zaos.setFallbackToUTF8(true);
        // Names are stored as UTF-8 and flagged as such, with Unicode extra fields added for
        // readers that ignore the flag.
        zaos.setUseLanguageEncodingFlag(true);
        zaos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);
        return zaos;
    }
}
