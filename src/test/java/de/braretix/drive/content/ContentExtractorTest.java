/*
 * Starts a Spring Boot context holding only ContentExtractor, with an embedded Kafka broker that
 * carries the content topic, a loopback storage server and a small local HTTP server that answers
 * update requests the way Solr does. The static block starts both servers before the context
 * exists, so the dynamic property source can point the storage and Solr URLs at their actual
 * ports. The test first checks storage health, stores a text file, a PDF and a second text file,
 * and sends one Kafka record per file. It then waits until the Solr server has received all three
 * texts, and checks that it refused the last file once.
 */
package de.braretix.drive.content;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.sun.net.httpserver.HttpServer;

import de.braretix.drive.content.monitoring.StorageServerHealthIndicator;
import de.braretix.drive.filepersistence.LoopbackStorageServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.solr.common.util.JavaBinCodec;
import org.apache.solr.common.util.NamedList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.health.contributor.Status;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The Content Extractor with its own settings: files queued on Kafka end up as extracted text sent to Solr. */
@SpringBootTest(
    classes = ContentExtractor.class,
    webEnvironment = SpringBootTest.WebEnvironment.NONE,
    properties = {
      "spring.config.name=content-extractor",
      "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
      "just.drive.contextExtractor.numberOfThreads=1"
    })
@EmbeddedKafka(topics = "just.search.index.content")
class ContentExtractorTest {
  // Static and created in the static block, so both servers already run when Spring reads the
  // dynamic properties.
  private static final LoopbackStorageServer STORAGE;
  private static final HttpServer SOLR;
  /** the bodies of the update requests Solr received. */
  private static final List<String> SOLR_UPDATES = new CopyOnWriteArrayList<>();
  /** whether Solr has refused the first update of the file that is indexed on the second try. */
  private static final AtomicBoolean SOLR_REFUSED = new AtomicBoolean();

  static {
    try {
      STORAGE = new LoopbackStorageServer();
      // Port 0 lets the operating system pick a free port, which servers() later reads back
      // through getAddress.
      SOLR = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Handles every path, so both the "/solr" and "/solr/common" URLs reach it.
    SOLR.createContext("/", exchange -> {
      final String update = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
      // compareAndSet succeeds only once, so only the first update carrying that text is refused
      // and every later one is accepted.
      if (update.contains("indexed on the second try") && SOLR_REFUSED.compareAndSet(false, true)) {
        // A length of -1 sends the 503 with no body.
        exchange.sendResponseHeaders(503, -1);
        exchange.close();
        return;
      }
      SOLR_UPDATES.add(update);
      // A javabin response header with status 0 is what the Solr client reads as a successful
      // update.
      final NamedList<Object> header = new NamedList<>();
      header.add("status", 0);
      header.add("QTime", 0);
      final NamedList<Object> response = new NamedList<>();
      response.add("responseHeader", header);
      final ByteArrayOutputStream body = new ByteArrayOutputStream();
      try (JavaBinCodec codec = new JavaBinCodec()) {
        codec.marshal(response, body);
      }
      exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
      // The body is fully built in memory, so its exact length can be sent in advance.
      exchange.sendResponseHeaders(200, body.size());
      exchange.getResponseBody().write(body.toByteArray());
      exchange.close();
    });
    SOLR.start();
  }

  @DynamicPropertySource
  static void servers(final DynamicPropertyRegistry registry) {
    // Suppliers are read when Spring resolves the property, which is after the static block has
    // started the servers.
    registry.add("just.drive.storage.url", STORAGE::url);
    registry.add("just.drive.storage.uploadEndpointUrl", STORAGE::uploadUrl);
    registry.add("just.drive.contentExtractor.solrUrl", () -> "http://127.0.0.1:" + SOLR.getAddress().getPort() + "/solr");
    registry.add("just.drive.solr.writeUrl", () -> "http://127.0.0.1:" + SOLR.getAddress().getPort() + "/solr/common");
  }

  @AfterAll
  static void stop() {
    // Stop delay 0 closes the Solr server without waiting for open exchanges.
    STORAGE.close();
    SOLR.stop(0);
  }

  @Autowired
  private EmbeddedKafkaBroker _broker;

  @Autowired
  private StorageServerHealthIndicator _storageHealth;

  @Test
  void sendsTheTextOfQueuedFilesToSolr() throws IOException {
    // Storage must report UP before any file is stored or queued.
    assertThat(_storageHealth.health().getStatus()).isEqualTo(Status.UP);
    // Each path is "drive/", the name's first three characters, the next three, then the full
    // name, which is the value sent in that file's record below.
    STORAGE.files.put("drive/ABC/DEF/ABCDEF01.txt", "a plain text note".getBytes(UTF_8));
    STORAGE.files.put("drive/123/456/12345601.pdf", pdf("a line in a PDF"));
    STORAGE.files.put("drive/FED/CBA/FEDCBA01.txt", "indexed on the second try".getBytes(UTF_8));
    // Closing the producer at the end of the try block waits for the three sends to finish.
    try (var producer = new KafkaProducer<>(KafkaTestUtils.producerProps(_broker), new StringSerializer(), new StringSerializer())) {
      producer.send(new ProducerRecord<>("just.search.index.content", "DRIVE_DOCUMENT," + UUID.randomUUID(), "ABCDEF01.txt"));
      producer.send(new ProducerRecord<>("just.search.index.content", "DRIVE_DOCUMENT," + UUID.randomUUID(), "12345601.pdf"));
      // Solr refuses this file's first update: the record is read again and indexed, not skipped
      producer.send(new ProducerRecord<>("just.search.index.content", "DRIVE_DOCUMENT," + UUID.randomUUID(), "FEDCBA01.txt"));
    }
    // The updates are joined into one string, because each text may arrive in any update and in
    // any order; the check retries for up to 60 seconds.
    await().atMost(Duration.ofSeconds(60)).untilAsserted(() -> assertThat(String.join("\n", SOLR_UPDATES))
        .contains("a plain text note", "a line in a PDF", "indexed on the second try"));
    // Confirms that the third text reached Solr through a retry after the refusal.
    assertThat(SOLR_REFUSED).isTrue();
  }

  // Writes the text on one page in 12-point Helvetica at position 50, 700 and returns the saved
  // PDF bytes.
  private static byte[] pdf(final String text) throws IOException {
    try (PDDocument document = new PDDocument()) {
      final PDPage page = new PDPage();
      document.addPage(page);
      try (PDPageContentStream content = new PDPageContentStream(document, page)) {
        content.beginText();
        content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
        content.newLineAtOffset(50, 700);
        content.showText(text);
        content.endText();
      }
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      document.save(out);
      return out.toByteArray();
    }
  }
}
