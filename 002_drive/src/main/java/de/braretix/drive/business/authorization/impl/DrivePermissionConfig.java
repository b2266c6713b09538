/*
 * At startup, if a Kafka string producer is present, a background thread publishes the bundled
 * share-config.json under the key SHARE to the permission config topic. A failed send is retried
 * after a delay that doubles each time, capped at ten minutes. The thread ends on success, on
 * interruption, or when the resource cannot be read.
 */
package de.braretix.drive.business.authorization.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * republishes the permission config json to kafka after a service start
 */
@Component
public class DrivePermissionConfig {
  @VisibleForTesting
  static final String TOPIC = "just.permission.config";
  private static final Logger LOG = LoggerFactory.getLogger(DrivePermissionConfig.class);
  private static final long MAX_RETRY_TIMEOUT = TimeUnit.MINUTES.toMillis(10);
  private final @Nullable Producer<String, String> _producer;
  /**
   * Current retry delay, starting at 1000 ms and doubling after each failure: 1000, 2000, 4000 and
   * so on, up to 600000 ms. Only the sender thread changes it.
   */
  private long _retryTimeout = TimeUnit.SECONDS.toMillis(1);

  /**
   * The producer may be absent; in that case init starts no thread and nothing is sent.
   */
  @Autowired(required = false)
  public DrivePermissionConfig(@Qualifier("KAFKA_STRING_PRODUCER") @Nullable Producer<String, String> producer) {
    _producer = producer;
  }

  @PostConstruct
  public void init() {
    if (_producer != null) {
      // Sending runs on its own thread, so startup does not wait through Kafka retries.
      Thread t = new Thread(this::sendConfig);
      t.setName("DrivePermissionConfig");
      t.start();
    }
  }

  @VisibleForTesting
  void sendConfig() {
    try {
      while (true) {
        try {
          // The list of futures is rebuilt on each attempt, so a retry resends every config, not
          // only the one that failed.
          var futures = new LinkedList<Future<RecordMetadata>>();
          futures.add(send("SHARE", "share-config.json"));
          for (Future<RecordMetadata> f : futures) {
            // get blocks until the broker answers. A failed send throws ExecutionException, which
            // triggers the delay and another attempt.
            f.get();
          }
          LOG.info("drive permission config successfully sent");
          break;
        } catch (ExecutionException e) {
          LOG.warn("unable to send config to kafka, retrying in " + _retryTimeout + "ms ", e);
          // An interrupt during this sleep leaves the loop through the outer InterruptedException
          // catch.
          Thread.sleep(_retryTimeout);
          _retryTimeout = Math.min(_retryTimeout * 2, MAX_RETRY_TIMEOUT);
        }
      }
    } catch (InterruptedException e) {
      // ignore
    } catch (IOException e) {
      // A read failure is logged once and not retried.
      LOG.error("unable to read resource", e);
    }
  }

  private Future<RecordMetadata> send(String itemType, String filename) throws IOException {
    // requireNonNull holds here because sendConfig only runs when init found a producer. The file
    // is resolved relative to this class's package.
    return Objects.requireNonNull(_producer).send(new ProducerRecord<>(TOPIC, itemType,
        Resources.toString(Resources.getResource(getClass(), filename), Charsets.UTF_8)));
  }
}
