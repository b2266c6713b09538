/*
 * Publishes the share permission configuration, read from a JSON resource next to this class, to a
 * Kafka topic once at startup. A background thread does the sending and retries with doubling
 * pauses until Kafka acknowledges the record or the thread is interrupted. When no producer bean
 * is present, nothing is sent.
 */
package de.braretix.drive.business.authorization.impl;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.PostConstruct;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class DrivePermissionConfig {

   @VisibleForTesting
   static final String TOPIC = "just.permission.config";

   private static final Logger LOG = LoggerFactory.getLogger(DrivePermissionConfig.class);
   /**
    * The upper limit for the pause between retries, which is ten minutes in milliseconds.
    */
   private static final long MAX_RETRY_TIMEOUT = MINUTES.toMillis(10);

   private final Producer<String, String> _producer;

   /**
    * Doubles after each failure: 1, 2, 4, and so on up to 512 seconds, then stays at 600 seconds.
    * Only the sending thread changes it, and it is not reset after a success.
    */
   private long _retryTimeout = SECONDS.toMillis(1);

   @Autowired
   public DrivePermissionConfig(@Nullable @Qualifier("KAFKA_STRING_PRODUCER") final Producer<String, String> producer) {
      _producer = producer;
   }

   @PostConstruct
   public void init() {
      if (_producer != null) {
         // Sending on its own thread keeps startup from blocking while Kafka is unreachable and
         // retries run.
         final Thread t = new Thread(this::sendConfig);
         t.setName(DrivePermissionConfig.class.getSimpleName());
         t.start();
      }
   }

   @VisibleForTesting
   void sendConfig() {
      try {
         while (true) {
            try {

               final LinkedList<Future<RecordMetadata>> futures = Lists.newLinkedList();

               // The record key is the item type SHARE, and the value is the full text of
               // share-config.json.
               futures.add(send("SHARE", "share-config.json"));

               for (final Future<RecordMetadata> f : futures) {
                  // get blocks until Kafka acknowledges the record. A failure surfaces as
                  // ExecutionException, which makes the whole batch be sent again.
                  f.get();
               }
               LOG.info("drive permission config successfully sent");
               return;
            } catch (ExecutionException e) {
               LOG.warn("unable to send config to kafka, retrying in " + _retryTimeout + "ms ", e);
               Thread.sleep(_retryTimeout);
               _retryTimeout = Math.min(_retryTimeout * 2, MAX_RETRY_TIMEOUT);
            }
         }
      } catch (@SuppressWarnings("unused") final InterruptedException e) {
         // An interrupt during send or sleep ends the attempts without logging.
         return;
      } catch (IOException e) {
         // A resource that cannot be read is logged once and not retried.
         LOG.error("unable to read resource", e);
      }
   }

   @Nonnull
   private Future<RecordMetadata> send(final String itemType, final String filename) throws IOException {
      return _producer.send(
            new ProducerRecord<>(TOPIC, itemType,
                  Resources.toString(Resources.getResource(getClass(), filename), Charsets.UTF_8)));
   }
}
