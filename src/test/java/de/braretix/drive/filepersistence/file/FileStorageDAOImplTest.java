/*
 * Exercises the Storage Server client end to end against a LoopbackStorageServer, whose in-memory
 * files map is both inspected and seeded directly. The first test walks one store through URL
 * building, loading, copying, moving an already uploaded file and deleting, checking each effect
 * on the server's map. The second test covers rejected requests while the server runs, then closes
 * it and checks that the same DAO reports itself unavailable and fails with a connection
 * exception.
 */
package de.braretix.drive.filepersistence.file;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.io.ByteSource;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.filepersistence.LoopbackStorageServer;
import de.braretix.drive.filepersistence.common.FilePersistenceConnectionException;
import de.braretix.drive.filepersistence.common.FilePersistenceException;

import org.junit.jupiter.api.Test;

/** The Storage Server client against a Storage Server on loopback. */
class FileStorageDAOImplTest {

  /**
   * Rebuilds the storage path the DAO is expected to use: the first three characters of the id,
   * then the next three, then the whole id, so an id starting "ABCDEF" lands under
   * "drive/ABC/DEF/". Ids shorter than six characters make substring throw.
   */
  private static String path(final StorageId id) {
    return "drive/" + id.getId().substring(0, 3) + "/" + id.getId().substring(3, 6) + "/" + id.getId();
  }

  @Test
  void savesReadsCopiesMovesAndTrashesFiles() throws Exception {
    try (var server = new LoopbackStorageServer()) {
      final FileStorageDAO dao = server.dao();
      assertThat(dao.isAvailable()).isTrue();

      final StorageId id = dao.store(".t-x/t", ByteSource.wrap("hello".getBytes(UTF_8)));
      // The extension ".t-x/t" must come back as ".txt" after a 32-digit uppercase hex name, so
      // the DAO keeps only the letters of the extension it is given.
      assertThat(id.getId()).matches("[0-9A-F]{32}\\.txt");
      assertThat(server.files).containsKey(path(id));
      assertThat(dao.getUrl(id)).isEqualTo(server.url() + path(id));
      assertThat(dao.load(id).asCharSource(UTF_8).read()).isEqualTo("hello");

      final StorageId copy = dao.copy(id, "txt");
      assertThat(copy).isNotEqualTo(id);
      assertThat(dao.load(copy).asCharSource(UTF_8).read()).isEqualTo("hello");

      // Seeds a file straight into the server's map, as an upload outside the DAO would, so
      // moveExistingFile has a source path to take over.
      server.files.put("tmp/upload-1", "moved".getBytes(UTF_8));
      final StorageId moved = dao.moveExistingFile("pdf", "tmp/upload-1");
      assertThat(moved.getId()).endsWith(".pdf");
      assertThat(server.files).doesNotContainKey("tmp/upload-1");
      assertThat(dao.load(moved).asCharSource(UTF_8).read()).isEqualTo("moved");

      // Only the deleted id disappears; the copy and the moved file keep their own keys under
      // their own paths.
      dao.delete(id);
      assertThat(server.files).doesNotContainKey(path(id)).containsKeys(path(copy), path(moved));
    }
  }

  @Test
  void failsWhenTheStorageServerRejectsOrIsDown() throws Exception {
    // Declared outside the try block so the same DAO can be used again after the server has been
    // closed.
    final FileStorageDAO dao;
    try (var server = new LoopbackStorageServer()) {
      dao = server.dao();
      // The server's own answer text, "not found", is carried into the exception message.
      assertThatThrownBy(() -> dao.moveExistingFile("txt", "tmp/missing"))
          .isInstanceOf(FilePersistenceException.class)
          .hasMessage("Storage Server returned answer which is not ok: not found");
      assertThatThrownBy(() -> dao.copy(new StorageId("0123456789.txt"), "txt")).isInstanceOf(FilePersistenceException.class);
      // For a well-formed id that is unknown, the failure is expected only when read() runs on the
      // returned source.
      assertThatThrownBy(() -> dao.load(new StorageId("0123456789.txt")).read()).isInstanceOf(FilePersistenceException.class);
      // "abc" is shorter than the six characters the path is cut from, and here load itself is
      // expected to throw, before any read.
      assertThatThrownBy(() -> dao.load(new StorageId("abc"))).isInstanceOf(FilePersistenceException.class);
    }
    // With the server closed, availability turns false and a store fails with the connection
    // exception rather than a plain rejection.
    assertThat(dao.isAvailable()).isFalse();
    assertThatThrownBy(() -> dao.store("txt", ByteSource.wrap(new byte[] {1})))
        .isInstanceOf(FilePersistenceConnectionException.class);
  }
}
