/*
 * Runs CreateTopics end to end against ZooKeeper and three brokers on localhost:9092 to 9094,
 * started by StandInCluster. The config directory is rebuilt before each test, and log4j root
 * output for that test is captured in a StringWriter. The cluster is started once per class.
 * Topics and broker state therefore carry over between tests in the same JVM. Results are read
 * back from the brokers as per-partition replica counts through a KafkaConsumer, and from the
 * captured log.
 */
package com.huawei.dmq.provide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.dmq.exception.CreateTopicBaseException;
import com.huawei.dmq.exception.KafkaNotReadyException;
import com.huawei.dmq.exception.TopicsCreateFailedException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInCluster;

/**
 * The jobs of the tool, run through CreateTopics against the stand-in cluster of stubs/.
 */
public class CreateTopicsTest {
    private static final File CONFIG = new File(System.getProperty("config.baseDir"), "config");

    /**
     * JUnit builds a new instance per test, so each test gets an empty writer.
     */
    private final StringWriter log = new StringWriter();
    private final WriterAppender appender = new WriterAppender(new SimpleLayout(), log);

    @BeforeClass
    public static void startCluster() throws Exception {
        // start returns early once it has run, so the brokers and their topics outlive each test.
        StandInCluster.start();
    }

    @Before
    public void freshConfig() throws IOException {
        FileUtils.deleteDirectory(CONFIG);
        FileUtils.copyDirectory(new File(System.getProperty("basedir"), "config"), CONFIG);
        // Paired with removeAppender in dropLog, so the writer only sees this test's output.
        Logger.getRootLogger().addAppender(appender);
    }

    @After
    public void dropLog() {
        Logger.getRootLogger().removeAppender(appender);
    }

    private static void run(String... args) throws CreateTopicBaseException {
        new CreateTopics().run(args);
    }

    /** Writes config/NAME.xml from the sample topicOrders.xml, with its name, partitions and segment.bytes replaced. */
    private static void topicFile(String name, String partitions, String segmentBytes) throws IOException {
        // The replacements rely on the sample holding exactly >2</partitions> and
        // >1073741824</segment.bytes>; if it doesn't, they change nothing and the new file
        // silently keeps the sample's values.
        String xml = FileUtils.readFileToString(new File(CONFIG, "topicOrders.xml"), StandardCharsets.UTF_8);
        xml = xml.replace("topicOrders", name).replace(">2</partitions>", ">" + partitions + "</partitions>")
                .replace(">1073741824</segment.bytes>", ">" + segmentBytes + "</segment.bytes>");
        FileUtils.writeStringToFile(new File(CONFIG, name + ".xml"), xml, StandardCharsets.UTF_8);
    }

    /** The replica count of each partition of a topic, as the brokers report it. */
    private static List<Integer> replicaCounts(String topic) {
        Properties props = new Properties();
        // One broker is enough to fetch metadata for the whole cluster.
        props.put("bootstrap.servers", "localhost:9092");
        try (KafkaConsumer<String, String> consumer =
                new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            // One entry per partition holding its replica count, so [2, 2] means two partitions
            // with two replicas each.
            return consumer.partitionsFor(topic).stream().map(p -> p.replicas().length).collect(Collectors.toList());
        }
    }

    @Test
    public void createsTheSampleTopicsAndListsThem() throws Exception {
        run("-s", "1", "-b", "false");

        assertEquals(Arrays.asList(2, 2), replicaCounts("topicOrders"));
        // topicEvents declares one partition with dynamic expansion: raised to the three brokers
        assertEquals(Arrays.asList(3, 3, 3), replicaCounts("topicEvents"));
        // Takes the rest of the line after the listing message; if that message was never logged,
        // indexing [1] throws.
        String listed = log.toString().split("All topics is ")[1].split("\n")[0];
        assertTrue(listed, listed.contains("topicOrders") && listed.contains("topicEvents"));
    }

    @Test
    public void createsTheTopicOfOneFile() throws Exception {
        // not in topics.properties, so only -f loads it
        topicFile("topicSingle", "2", "1073741824");
        run("-s", "1", "-b", "false", "-f", "topicSingle.xml");

        assertEquals(Arrays.asList(2, 2), replicaCounts("topicSingle"));
    }

    @Test(timeout = 60000)
    public void waitsForAsManyBrokersAsBootstrapServersNames() throws Exception {
        // Names four servers while only three brokers run, so the count the tool waits for is
        // never reached.
        FileUtils.writeStringToFile(new File(CONFIG, "consumer.properties"),
                "bootstrap.servers=localhost:9092,localhost:9093,localhost:9094,localhost:9095\n",
                StandardCharsets.UTF_8);

        // With -c 1 the tool gives up after a single check.
        assertThrows(KafkaNotReadyException.class, () -> run("-s", "1", "-c", "1", "-b", "false"));

        // an interrupt during the 10 s sleep between checks ends the wait
        CompletableFuture.delayedExecutor(4, TimeUnit.SECONDS).execute(Thread.currentThread()::interrupt);
        assertThrows(KafkaNotReadyException.class, () -> run("-s", "100", "-c", "1", "-b", "false"));
    }

    @Test
    public void refusesOptionsOfZeroOrLess() {
        // Each run passes one option as zero, and each must be refused before any work is done.
        assertThrows(IllegalArgumentException.class, () -> run("-s", "0"));
        assertThrows(IllegalArgumentException.class, () -> run("-c", "0"));
        assertThrows(IllegalArgumentException.class, () -> run("-n", "0"));
    }

    @Test
    public void expandsConsumerOffsetsReplicasUnlessTurnedOff() throws Exception {
        run("-s", "1", "-b", "false");
        // -b false leaves the replication factor of 1 from the broker setting
        // offsets.topic.replication.factor.
        assertEquals(Collections.singleton(1), new HashSet<>(replicaCounts("__consumer_offsets")));

        // Without -b false the tool raises every partition to 3 replicas, one per broker.
        run("-s", "1");
        assertEquals(Collections.singleton(3), new HashSet<>(replicaCounts("__consumer_offsets")));
    }

    @Test
    public void recreatesATopicThatFailsItsCheckAndFailsOnOneNeverCreated() throws Exception {
        topicFile("topicRecreated", "1", "1073741824");
        // Creates the topic with one partition, so the next run finds it disagreeing with the file
        // that declares two.
        run("-s", "1", "-b", "false", "-f", "topicRecreated.xml");
        // the topic now has one partition, not the two declared: it fails every check, is deleted
        // and created anew
        topicFile("topicRecreated", "2", "1073741824");
        run("-s", "1", "-b", "false", "-f", "topicRecreated.xml");
        assertEquals(Arrays.asList(2, 2), replicaCounts("topicRecreated"));

        // the brokers refuse a segment of one byte, so the topic never shows in ZooKeeper
        topicFile("topicRefused", "2", "1");
        assertThrows(TopicsCreateFailedException.class,
                () -> run("-s", "1", "-b", "false", "-f", "topicRefused.xml"));
    }
}
