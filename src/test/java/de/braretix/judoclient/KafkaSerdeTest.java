/*
 * Checks that the Kafka serdes for conversion statuses and conversion tasks write the expected
 * JSON and read it back into equal objects. It also checks that a null payload deserializes to
 * null.
 */
package de.braretix.judoclient;

import static org.assertj.core.api.Assertions.assertThat;

import de.braretix.judoclient.conversionstatus.ConversionStatusKafkaSerde;
import de.braretix.judoclient.conversiontask.ConversionTaskKafkaSerde;
import de.braretix.judoclient.model.ConversionStatus;
import de.braretix.judoclient.model.ConversionTask;
import de.braretix.judoclient.model.TaskStatus;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class KafkaSerdeTest {

    @Test
    void conversionStatusAndTaskRoundTripAsJson() {
        final ConversionStatus status = new ConversionStatus("PREVIEW,1", TaskStatus.PRESENT);
        final byte[] statusJson = ConversionStatusKafkaSerde.getInstance().serializer().serialize("topic", status);
        // Comparing parsed trees rather than strings makes field order and spacing irrelevant.
        assertThat(JsonMapper.shared().readTree(statusJson))
                .isEqualTo(JsonMapper.shared().readTree("{\"id\":\"PREVIEW,1\",\"taskStatus\":\"PRESENT\"}"));
        assertThat(ConversionStatusKafkaSerde.getInstance().deserializer().deserialize("topic", statusJson))
                .isEqualTo(status);

        // storageId is null here and must still be written as an explicit null field, not left
        // out.
        final ConversionTask task = new ConversionTask("PREVIEW,1", null, "http://localhost/file", "text/plain");
        final byte[] taskJson = ConversionTaskKafkaSerde.getInstance().serializer().serialize("topic", task);
        assertThat(JsonMapper.shared().readTree(taskJson)).isEqualTo(JsonMapper.shared().readTree(
                "{\"id\":\"PREVIEW,1\",\"storageId\":null,\"remoteUrl\":\"http://localhost/file\",\"mimeType\":\"text/plain\"}"));
        assertThat(ConversionTaskKafkaSerde.getInstance().deserializer().deserialize("topic", taskJson)).isEqualTo(task);

        // Null bytes, as on a tombstone record, must give null rather than an exception.
        assertThat(ConversionTaskKafkaSerde.getInstance().deserializer().deserialize("topic", null)).isNull();
    }
}
