// Stands in for the virus scanner of the product, on Kafka.
package de.braretix.hosts;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Reads {@code just.virus.scan} (key the storage id, value {@code {"storageId":…,"fileUrl":…}}), loads the file and
 * answers on {@code just.virus.scan.results}, same key: CLEAN, or INFECTED where the file holds the EICAR test string,
 * or ERROR where it cannot be loaded.
 */
final class VirusScanner {
    private static final String EICAR = "EICAR-STANDARD-ANTIVIRUS-TEST-FILE";

    private VirusScanner() {
    }

    static void start() {
        final KafkaProducer<String, String> producer = HostsMain.producer();
        HostsMain.consume("virus-scanner", false, List.of("just.virus.scan"), record -> {
            String status;
            boolean infected = false;
            try {
                final HttpResponse<byte[]> file = HostsMain.get(
                        HostsMain.JSON.readTree(record.value()).get("fileUrl").asText());
                infected = new String(file.body(), StandardCharsets.ISO_8859_1).contains(EICAR);
                status = file.statusCode() != 200 ? "ERROR" : infected ? "INFECTED" : "CLEAN";
            } catch (final IOException | InterruptedException e) {
                status = "ERROR";
            }
            final Map<String, Object> result = new HashMap<>();
            result.put("virusScanStatus", status);
            result.put("virusSignatureCode", infected ? "Eicar-Test-Signature" : null);
            result.put("scanDate", Instant.now().toString());
            try {
                producer.send(new ProducerRecord<>("just.virus.scan.results", record.key(),
                        HostsMain.JSON.writeValueAsString(result)));
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
            System.out.println("virus scanner: " + record.key() + " " + status);
        });
    }
}
