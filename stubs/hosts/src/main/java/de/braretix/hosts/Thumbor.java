// Stands in for Thumbor, the image scaling server (HTTPS, certificate thumbor/localhost.crt for localhost).
package de.braretix.hosts;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * {@code GET /healthcheck} answers WORKING; an image URL as Drive's ThumborURLBuilder makes it ({@code /fit-in/WxH/
 * smart/filters:.../<image url>}, the image on "dockerhost" fetched from localhost) answers the image, scaled down to
 * fit WxH where ImageIO reads it, else as it is.
 */
final class Thumbor {
    private static final Pattern SIZE = Pattern.compile("/(\\d+)x(\\d+)/");

    private Thumbor() {
    }

    static void start(final int port) throws Exception {
        final char[] password = "hosts-local".toCharArray();
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Thumbor.class.getClassLoader().getResourceAsStream("thumbor/localhost.p12")) {
            keys.load(in, password);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        final HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/healthcheck",
                exchange -> HostsMain.send(exchange, 200, "text/plain", "WORKING".getBytes()));
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getRawPath();
            final int url = path.indexOf("http");
            if (url < 0) {
                HostsMain.send(exchange, 404, "text/plain", "no image url".getBytes());
                return;
            }
            try {
                final String source = path.substring(url).replaceFirst("^(https?:)/+", "$1//")
                        .replace("//dockerhost", "//localhost");
                final HttpResponse<byte[]> image = HostsMain.get(source);
                final String type = image.headers().firstValue("Content-Type").orElse("application/octet-stream");
                // Only the WxH size is read. The smart and filters segments are ignored, whereas
                // Thumbor applies smart detection and the listed filters.
                final Matcher size = SIZE.matcher(path.substring(0, url));
                final byte[] scaled = size.find() ? scale(image.body(), Integer.parseInt(size.group(1)),
                        Integer.parseInt(size.group(2))) : null;
                // A scaled image is always sent as PNG, whereas Thumbor keeps the source format
                // unless a format filter asks otherwise.
                HostsMain.send(exchange, image.statusCode(), scaled == null ? type : "image/png",
                        scaled == null ? image.body() : scaled);
            } catch (final InterruptedException e) {
                HostsMain.send(exchange, 502, "text/plain", e.toString().getBytes());
            }
        });
        server.start();
    }

    /** The image scaled down to fit width x height (0: any), as PNG; null where ImageIO cannot read it. */
    private static byte[] scale(final byte[] data, final int width, final int height) throws IOException {
        final BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        if (image == null || (width == 0 && height == 0)) {
            return null;
        }
        final double factor = Math.min(1, Math.min(width == 0 ? 1 : (double) width / image.getWidth(),
                height == 0 ? 1 : (double) height / image.getHeight()));
        final int w = Math.max(1, (int) (image.getWidth() * factor));
        final int h = Math.max(1, (int) (image.getHeight() * factor));
        final BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        scaled.createGraphics().drawImage(image, 0, 0, w, h, null);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", out);
        return out.toByteArray();
    }
}
