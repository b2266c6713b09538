/*
 * Sets up Spring beans for a string-keyed Kafka producer and for a conversion task client that
 * sends through it. The producer is built only when the provider returns producer properties, and
 * otherwise the bean method returns null. The conversion task client is built from whatever that
 * producer bean method produced.
 */
package de.braretix.drive.business.kafka.impl;

import de.braretix.drive.business.kafka.KafkaConfigurationProvider;
import de.braretix.judoclient.conversiontask.ConversionTaskClient;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducer;
import de.braretix.toolbox.kafka.client.KafkaCleaningProducerImpl;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring beans for kafka.
 */
@Configuration
@ParametersAreNonnullByDefault
public class KafkaConfiguration {

  /**
   * Configuration beans for a producer.
   */
  @Bean(name = "KAFKA_STRING_PRODUCER",
      destroyMethod = "close")
  @CheckForNull
  public KafkaCleaningProducer<String, String> createStringProducer(
      final KafkaConfigurationProvider kafkaConfigurationProvider)
  {
    // The provider returns null when no bootstrap servers are configured, which turns the producer
    // bean into null.
    final Properties props = kafkaConfigurationProvider.producerConfig();
    // Each tp gets a string consumer whose properties carry no group id, because consumerConfig is
    // called with null.
    return props != null
        ? new KafkaCleaningProducerImpl<String, String>(
        new ClosingKafkaProducer(props),
        tp -> KafkaCleaningProducerImpl.createStringConsumer(
            tp, kafkaConfigurationProvider.consumerConfig(null)))
        : null;
  }
  
  @Nonnull
  @Bean
  public ConversionTaskClient conversionTaskClient(
      final KafkaCleaningProducer<String, String> kafkaProducer)
  {
    return new ConversionTaskClient(kafkaProducer);
  }
  
  /**
   * Serializes both keys and values as strings. The bean's destroy method "close" calls the
   * override below, so shutdown waits at most one minute for pending sends.
   */
  @ParametersAreNonnullByDefault
  static final class ClosingKafkaProducer
      extends KafkaProducer<String, String> {
    private ClosingKafkaProducer(final Properties properties) {
      super(properties, new StringSerializer(), new StringSerializer());
    }

    @Override
    public void close() {
      super.close(1, TimeUnit.MINUTES);
    }
  }

}
