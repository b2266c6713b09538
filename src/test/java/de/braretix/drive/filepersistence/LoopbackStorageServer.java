/*
 * Serves one in-memory map of path to bytes over HTTP on loopback. `handle` routes each request by
 * path and method. Upload posts are parsed by `form` into the first item per field and applied by
 * `action`. `reply` writes every response and closes the exchange. Tests can fill and inspect
 * `files` directly, and `dao()` returns the production client wired to this server's URLs.
 */
package de.braretix.drive.filepersistence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.braretix.drive.filepersistence.common.SslAwareRequestFactoryProvider;
import de.braretix.drive.filepersistence.common.impl.StorageServerConfigImpl;
import de.braretix.drive.filepersistence.common.impl.StorageServerConnectorImpl;
import de.braretix.drive.filepersistence.common.impl.StorageSupportImpl;
import de.braretix.drive.filepersistence.file.FileStorageDAO;
import de.braretix.drive.filepersistence.file.FileStorageDAOImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.springframework.boot.ssl.DefaultSslBundleRegistry;
import org.springframework.boot.ssl.SslBundle;
import org.springframework.web.client.RestClient;

/**
 * A Storage Server on loopback for tests: keeps files in memory under their path, serves them by GET,
 * takes the multipart actions saveFile, moveFile, copyFile and trashFile on /upload (answered "ok", or
 * "not found" for a missing source), and answers /internal/monitoring/health.
 */
public class LoopbackStorageServer implements AutoCloseable {
  /**
   * Public and concurrent because tests and the server's handler threads use it at the same time.
   * Keys are request paths without the leading slash.
   */
  public final Map<String, byte[]> files = new ConcurrentHashMap<>();
  private final HttpServer _server;

  public LoopbackStorageServer() throws IOException {
    // Port 0 picks a free port, and `url()` reads it back.
    _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A single root context receives every path, and `handle` does all the routing.
    _server.createContext("/", this::handle);
    _server.start();
  }

  /** @return the storage url (files are read at url + path) */
  public String url() {
    return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
  }

  /** @return the upload endpoint url */
  public String uploadUrl() {
    return url() + "upload";
  }

  /** @return the program's Storage Server client, pointed at this server */
  public FileStorageDAO dao() {
    // Assembles the real client chain, config, connector, support and DAO, with the upload and
    // read URLs of this server and the system default SSL bundle.
    return new FileStorageDAOImpl(new StorageSupportImpl(new StorageServerConnectorImpl(
        new StorageServerConfigImpl(uploadUrl(), url()),
        RestClient.builder(),
        new SslAwareRequestFactoryProvider(new DefaultSslBundleRegistry("just", SslBundle.systemDefault())))));
  }

  private void handle(final HttpExchange exchange) throws IOException {
    // The leading slash is stripped so request paths match the keys of `files`.
    final String path = exchange.getRequestURI().getPath().substring(1);
    // Routing order: health first, then POST to upload, then stored files, else 404. A GET on
    // "upload" therefore falls through to the file lookup.
    if (path.equals("internal/monitoring/health")) {
      reply(exchange, 200, "{\"status\":\"UP\"}".getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("upload") && exchange.getRequestMethod().equals("POST")) {
      reply(exchange, 200, action(form(exchange)).getBytes(StandardCharsets.UTF_8));
    } else if (files.containsKey(path)) {
      reply(exchange, 200, files.get(path));
    } else {
      reply(exchange, 404, new byte[0]);
    }
  }

  private String action(final Map<String, FileItem> form) {
    final String action = form.get("action").getString();
    if (action.equals("saveFile")) {
      final FileItem file = form.get("fileStream");
      // The key of a saved file is the basePath field followed by the uploaded part's file name.
      files.put(form.get("basePath").getString() + file.getName(), file.get());
      return "ok";
    }
    if (action.equals("trashFile")) {
      // Trashing removes the file under basePath plus filename, and answers "not found" when
      // nothing was stored there.
      return files.remove(form.get("basePath").getString() + form.get("filename").getString()) == null ? "not found" : "ok";
    }
    // moveFile, copyFile and any other action value take this path: read the source, then store it
    // under dest.
    final byte[] source = files.get(form.get("src").getString());
    if (source == null) {
      return "not found";
    }
    if (action.equals("moveFile")) {
      // The source is removed before the put, so a move with src equal to dest still leaves the
      // file in place.
      files.remove(form.get("src").getString());
    }
    files.put(form.get("dest").getString(), source);
    return "ok";
  }

  private static Map<String, FileItem> form(final HttpExchange exchange) throws IOException {
    final RequestContext request = new RequestContext() {
      @Override
      public String getCharacterEncoding() {
        return "UTF-8";
      }

      @Override
      public int getContentLength() {
        // -1 means the length is unknown, so the parser reads the body stream to its end.
        return -1;
      }

      @Override
      public String getContentType() {
        return exchange.getRequestHeaders().getFirst("Content-Type");
      }

      @Override
      public InputStream getInputStream() {
        return exchange.getRequestBody();
      }
    };
    final Map<String, FileItem> form = new HashMap<>();
    try {
      // Only the first item of each field name is kept, so repeated fields keep their first value.
      new FileUpload(new DiskFileItemFactory()).parseParameterMap(request).forEach((name, items) -> form.put(name, items.get(0)));
    } catch (final Exception e) {
      // Parse errors are rethrown as IOException, the only checked exception the handler may
      // throw.
      throw new IOException(e);
    }
    return form;
  }

  private static void reply(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
    // A length of -1 tells HttpExchange that there is no body, and writing the empty array after
    // that sends nothing.
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  @Override
  public void close() {
    // A delay of 0 stops the server without waiting for open exchanges to finish.
    _server.stop(0);
  }
}
