package de.braretix.drive;

import de.braretix.drive.rest.Application;

import org.apache.curator.test.TestingServer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the tests that run the whole Drive server: the local PostgreSQL of application.yml, an embedded Kafka
 * broker and a ZooKeeper test server. All subclasses share one application context.
 */
@SpringBootTest(classes = Application.class)
@AutoConfigureMockMvc
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class DriveServerTest {

    protected static final TestingServer ZOOKEEPER = startZookeeper();

    private static TestingServer startZookeeper() {
        try {
            return new TestingServer(true);
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void outsideServers(final DynamicPropertyRegistry registry) {
        registry.add("just.drive.zookeeper.connectString", ZOOKEEPER::getConnectString);
    }
}
