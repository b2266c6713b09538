/*
 * Helpers for ZIP downloads: one escapes characters that are illegal in file names, the other
 * wraps a servlet response in a ZIP writer.
 */
package de.braretix.drive.rest.util;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang3.StringUtils;

@ParametersAreNonnullByDefault
public class ZipUtil {
	@Nonnull
	public static String sanitizeFilename(final String name) {
		// Percent signs are doubled first so an original "%" stays apart from the escapes added
		// next, e.g. "a%/b" becomes "a%%%2Fb".
		return StringUtils.replaceEach(name.replaceAll("%", "%%"),
				new String[] { "/", "<", ">", "\\", ":", "?", "*", "\"", "|" },
				new String[] { "%2F", "%3C", "%3E", "%5C", "%3A", "%3F", "%2A", "%22",
						"%7C" });
	}

	@Nonnull
	public static ZipArchiveOutputStream getZipArchiveOutputStream(final HttpServletResponse response) throws IOException {
		final ZipArchiveOutputStream zaos = new ZipArchiveOutputStream(response.getOutputStream());
		// Names are written as UTF-8 with the language flag and Unicode extra fields.
		zaos.setEncoding("UTF-8");
		zaos.setFallbackToUTF8(true);
		zaos.setUseLanguageEncodingFlag(true);
		zaos.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.ALWAYS);

		return zaos;
	}
}
