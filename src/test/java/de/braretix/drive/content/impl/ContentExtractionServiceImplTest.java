package de.braretix.drive.content.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import de.braretix.drive.common.file.model.StorageId;
import de.braretix.drive.content.ContentExtractionException;
import de.braretix.drive.filepersistence.LoopbackStorageServer;
import de.braretix.drive.filepersistence.file.FileStorageDAO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tika extraction of files from a Storage Server on loopback, within the limits and time-out. */
class ContentExtractionServiceImplTest {
  /**
   * The first six characters give the path drive/012/345/ used below.
   */
  private static final StorageId TEXT = new StorageId("0123456789ABCDEF.txt");
  private LoopbackStorageServer _storage;
  private FileStorageDAO _dao;

  @BeforeEach
  void start() throws Exception {
    _storage = new LoopbackStorageServer();
    _storage.files.put("drive/012/345/" + TEXT.getId(), "0123456789 abcdef".getBytes(UTF_8));
    _dao = _storage.dao();
  }

  @AfterEach
  void stop() {
    _storage.close();
  }

  @Test
  void extractsTextAndCutsItAtTheInputAndOutputLimits() throws Exception {
    // As the cases show, the arguments are the output limit in characters, the time-out, and the
    // input limit in bytes. trim drops whitespace that extraction adds around the text.
    assertThat(new ContentExtractionServiceImpl(_dao, 1000, 25000, 1000).parse(TEXT).trim()).isEqualTo("0123456789 abcdef");
    // a file over the input limit: the text of its first bytes
    assertThat(new ContentExtractionServiceImpl(_dao, 1000, 25000, 10).parse(TEXT).trim()).isEqualTo("0123456789");
    // the output limit: the first characters
    assertThat(new ContentExtractionServiceImpl(_dao, 5, 25000, 1000).parse(TEXT)).isEqualTo("01234");
  }

  @Test
  void returnsTheTextSoFarOnTimeOutAndFailsOnAMissingFile() throws Exception {
    // A time-out of 0 ends extraction before any text is produced.
    final ContentExtractionServiceImpl timingOut = new ContentExtractionServiceImpl(_dao, 1000, 0, 1000);
    assertThat(timingOut.parse(TEXT)).isEmpty();
    // the result of a time-out is cached, also when the file changes
    _storage.files.clear();
    assertThat(timingOut.parse(TEXT)).isEmpty();

    // A fresh instance has no cached result, so the missing file raises
    // ContentExtractionException.
    assertThatThrownBy(() -> new ContentExtractionServiceImpl(_dao, 1000, 25000, 1000).parse(TEXT))
        .isInstanceOf(ContentExtractionException.class);
  }
}
