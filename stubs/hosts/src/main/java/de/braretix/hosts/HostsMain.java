// Starts, on localhost, the outside servers of a local run of Drive: Kafka (KRaft), ZooKeeper, Solr and the stand-ins.
package de.braretix.hosts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.solr.servlet.CoreContainerProvider;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

/**
 * {@code java -jar drive-hosts.jar} starts the servers and prints where each listens; {@code java -jar drive-hosts.jar
 * token PERSON_ID TENANT_UUID} prints a sign-in token (header {@code just-token}), publishes the person on
 * {@code just.persons} and exits. The data stays in {@code stubs/hosts/target/data} between runs.
 */
public final class HostsMain {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String KAFKA = "localhost:9092";

    /** The person who manages every tenant (Admin API and permission service agree on it). */
    static final String TENANT_MANAGER = "PROFILE,1";

    /** stubs/hosts/target, where the jar (or the classes folder) is. */
    private static final Path TARGET = target();

    private HostsMain() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length == 3 && "token".equals(args[0])) {
            final String tenant = "TENANT," + args[2].replaceFirst("^TENANT,", "");
            System.out.println(token(args[1], tenant));
            publishPerson(args[1], tenant);
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Logger.getLogger("").setLevel(Level.SEVERE); // Jersey inside Solr logs through java.util.logging
        final Path data = TARGET.resolve("data");
        startKafka(data.resolve("kafka"));
        startZooKeeper(data.resolve("zookeeper"));
        startSolr(data.resolve("solr"));
        StorageServer.start(8091, data.resolve("storage"));
        Judo.start(8092);
        PermissionService.start(7890);
        PeopleAndAdminApi.start(8093, 8094);
        Thumbor.start(8888);
        VirusScanner.start();
        System.out.println("""
                Drive hosts are up (data in %s):
                  Kafka (KRaft)       localhost:9092 (controller localhost:9093)
                  ZooKeeper           localhost:2181
                  Solr                http://localhost:8983/solr/common
                  Storage Server      http://localhost:8091/ (upload POST http://localhost:8091/upload)
                  JUDO                http://localhost:8092 (conversions on Kafka)
                  permission service  http://localhost:7890
                  People API          http://localhost:8093
                  Admin API           http://localhost:8094 (tenant manager: %s)
                  Thumbor             https://localhost:8888
                  virus scanner       Kafka just.virus.scan -> just.virus.scan.results
                Stop with Ctrl-C.""".formatted(data, TENANT_MANAGER));
    }

    private static void startKafka(final Path dir) throws Exception {
        final Properties props = new Properties();
        props.putAll(Map.of("process.roles", "broker,controller", "node.id", "1",
                "controller.quorum.voters", "1@localhost:9093",
                "listeners", "PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093",
                "advertised.listeners", "PLAINTEXT://localhost:9092", "controller.listener.names", "CONTROLLER",
                "listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT",
                "log.dirs", dir.toString(), "group.initial.rebalance.delay.ms", "0"));
        for (final String key : List.of("offsets.topic.replication.factor", "transaction.state.log.replication.factor",
                "transaction.state.log.min.isr", "share.coordinator.state.topic.replication.factor",
                "share.coordinator.state.topic.min.isr")) {
            props.put(key, "1");
        }
        if (!Files.exists(dir.resolve("meta.properties"))) {
            Files.createDirectories(dir);
            final Path config = dir.resolveSibling("kafka.properties");
            try (var out = Files.newBufferedWriter(config)) {
                props.store(out, "local Kafka");
            }
            StorageTool.execute(new String[] {"format", "-t", "ZHJpdmUtbG9jYWwtaG9zdA", "-c", config.toString()},
                    System.out);
        }
        final KafkaRaftServer kafka = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
        kafka.startup();
        Runtime.getRuntime().addShutdownHook(new Thread(kafka::shutdown));
    }

    private static void startZooKeeper(final Path dir) throws Exception {
        Files.createDirectories(dir);
        new TestingServer(new InstanceSpec(dir.toFile(), 2181, -1, -1, false, -1), true);
        // the nodes Drive reads, with plain values for a local run (an existing node keeps its value)
        final Map<String, String> nodes = Map.of(
                "/just/url/systemDomainPrefix", "http://localhost:8080",
                "/just/config/just/common/system/domainprefix", "http://localhost:8080",
                "/just/config/just/drive/publicLinksEnabled", "true",
                "/just/config/common/reIndexSearchOnUpdate", "true",
                "/just/config/common/antivirusEnabled", "true",
                "/just/drive/uploadMaxFileSize", "250MB",
                "/just/config/just/drive/historyCompactorCron", "0 0 3 * * *",
                "/just/drive/mergeChangesCron", "0 30 3 * * *");
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient("localhost:2181", new RetryOneTime(1000))) {
            zk.start();
            for (final Map.Entry<String, String> node : nodes.entrySet()) {
                if (zk.checkExists().forPath(node.getKey()) == null) {
                    zk.create().creatingParentsIfNeeded().forPath(node.getKey(),
                            node.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    private static void startSolr(final Path home) throws Exception {
        final Path conf = home.resolve("common/conf");
        Files.createDirectories(conf);
        copyResource("solr/solr.xml", home.resolve("solr.xml"));
        copyResource("solr/conf/solrconfig.xml", conf.resolve("solrconfig.xml"));
        copyResource("solr/conf/schema.xml", conf.resolve("schema.xml"));
        Files.writeString(home.resolve("common/core.properties"), "name=common\n");
        System.setProperty("solr.solr.home", home.toString());
        System.setProperty("solr.log.dir", home.toString());
        final Server server = new Server(new InetSocketAddress("localhost", 8983));
        final ServletContextHandler context = new ServletContextHandler(server, "/solr");
        context.addEventListener(new CoreContainerProvider());
        context.addFilter(SolrDispatchFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        server.start();
    }

    private static void copyResource(final String name, final Path target) throws IOException {
        try (InputStream in = HostsMain.class.getClassLoader().getResourceAsStream(name)) {
            Files.write(target, in.readAllBytes());
        }
    }

    /** Signed with jwt.privateKey and encrypted to jwt.publicKey of the local settings, as jwtfilter expects. */
    private static String token(final String personId, final String tenant) throws Exception {
        final String settings = Files.readString(TARGET.resolve("../../../src/main/resources/application.yml"));
        final KeyFactory rsa = KeyFactory.getInstance("RSA");
        final JwtClaims claims = new JwtClaims();
        claims.setSubject(personId);
        claims.setClaim("tenantId", tenant);
        claims.setIssuedAtToNow();
        claims.setExpirationTimeMinutesInTheFuture(24 * 60);
        final JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(claims.toJson());
        jws.setKey(rsa.generatePrivate(new PKCS8EncodedKeySpec(key(settings, "privateKey"))));
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
        final JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.RSA_OAEP_256);
        jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setKey(rsa.generatePublic(new X509EncodedKeySpec(key(settings, "publicKey"))));
        jwe.setPayload(jws.getCompactSerialization());
        return jwe.getCompactSerialization();
    }

    /** As the People service does: the person of the token on just.persons, so that Drive knows it. */
    private static void publishPerson(final String id, final String tenant) {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", KAFKA,
                "max.block.ms", "3000"), new StringSerializer(), new StringSerializer())) {
            producer.send(new ProducerRecord<>("just.persons", id, JSON.writeValueAsString(Map.of("id", id,
                    "email", "person" + id + "@localhost", "fullName", "Person " + id, "firstName", "Person",
                    "lastName", id, "active", true, "blocked", false, "deleted", false, "tenantId", tenant))))
                    .get(5, TimeUnit.SECONDS);
        } catch (final Exception e) {
            System.err.println("The person was not published on just.persons (are the hosts up?): " + e);
        }
    }

    private static byte[] key(final String settings, final String name) {
        final Matcher m = Pattern.compile("\\b" + name + ":\\s*(\\S+)").matcher(settings);
        if (!m.find()) {
            throw new IllegalStateException("jwt." + name + " not found in application.yml");
        }
        return Base64.getDecoder().decode(m.group(1));
    }

    private static Path target() {
        try {
            return Path.of(HostsMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (final java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    // helpers of the stand-ins

    static HttpServer http(final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (var out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(final HttpExchange exchange, final Object value) throws IOException {
        send(exchange, 200, "application/json", JSON.writeValueAsBytes(value));
    }

    /** GET of the URL, with its body as bytes. */
    static HttpResponse<byte[]> get(final String url) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    static KafkaProducer<String, String> producer() {
        return new KafkaProducer<>(Map.of("bootstrap.servers", KAFKA), new StringSerializer(), new StringSerializer());
    }

    /**
     * Reads the topics on a thread of its own: from their start on every run ({@code fromStart}), else each record once
     * (group {@code hosts.<name>}).
     */
    static void consume(final String name, final boolean fromStart, final List<String> topics,
            final Consumer<ConsumerRecord<String, String>> handler) {
        final Thread thread = new Thread(() -> {
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", KAFKA,
                    "group.id", "hosts." + name + (fromStart ? "." + UUID.randomUUID() : ""),
                    "auto.offset.reset", "earliest", "enable.auto.commit", String.valueOf(!fromStart),
                    "metadata.max.age.ms", "5000"), // a topic created after the subscription is seen within seconds
                    new StringDeserializer(), new StringDeserializer())) {
                consumer.subscribe(topics);
                while (true) {
                    for (final ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                        try {
                            handler.accept(record);
                        } catch (final RuntimeException e) {
                            System.err.println(name + ": " + record.topic() + " " + record.key() + ": " + e);
                        }
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
