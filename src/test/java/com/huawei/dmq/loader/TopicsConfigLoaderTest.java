/*
 * Tests TopicsConfigLoader against topic XML files written into the config directory under
 * config.baseDir, which is rebuilt from the project's config directory before each test. The
 * helpers build one topic document with a chosen name, partition count, replication count and
 * commit-offset flag. They write it and read it back through a new loader's getTopicEntities. A
 * file or value that is refused yields an empty list. A missing or symlinked file throws
 * XmlFileLoadFailedException instead.
 */
package com.huawei.dmq.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.dmq.exception.XmlFileLoadFailedException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of loading topic files from config/ under config.baseDir, on files that the tests write.
 */
public class TopicsConfigLoaderTest {
    /**
     * Resolved once at class initialisation, so config.baseDir must be set before the class loads;
     * every helper writes and reads here.
     */
    private static final File CONFIG = new File(System.getProperty("config.baseDir"), "config");

    @Before
    public void freshConfig() throws IOException {
        // copyDirectory only merges, so without the delete a symlink or topicX.xml left by an
        // earlier test would survive into the next.
        FileUtils.deleteDirectory(CONFIG);
        FileUtils.copyDirectory(new File(System.getProperty("basedir"), "config"), CONFIG);
        // The node count is static and one test lowers it to 2, so it is set back to 3 before each
        // test.
        TopicCreateAttribute.setKafkaNodeNum(3);
    }

    /**
     * Apart from the arguments, every value is fixed; limit.unconsumedoffset.enable is always
     * false so a test can swap that one value by text replacement.
     */
    private static String topic(String name, String partitions, String replications, String flag) {
        return "<topic><name>" + name + "</name><partitions>" + partitions + "</partitions><replications>"
                + replications + "</replications><segment.bytes>1024</segment.bytes>"
                + "<retention.bytes>1024</retention.bytes><retention.commitoffset.enable>" + flag
                + "</retention.commitoffset.enable><limit.unconsumedoffset.enable>false"
                + "</limit.unconsumedoffset.enable><retention.commitoffset.ms>1000</retention.commitoffset.ms>"
                + "<retention.ms>1000</retention.ms></topic>";
    }

    private static void write(String file, String xml) throws IOException {
        FileUtils.writeStringToFile(new File(CONFIG, file), xml, StandardCharsets.UTF_8);
    }

    private static List<TopicEntity> load(String file) throws XmlFileLoadFailedException {
        TopicsConfigLoader loader = new TopicsConfigLoader();
        loader.load(file);
        return loader.getTopicEntities();
    }

    @Test
    public void oneFileMustBeARegularFileNamedAfterItsTopic() throws Exception {
        // The file name and the topic name inside it disagree, which empties the result but does
        // not throw.
        write("topicA.xml", topic("topicB", "1", "1", "true"));
        assertEquals(Collections.emptyList(), load("topicA.xml"));

        assertThrows(XmlFileLoadFailedException.class, () -> load("topicMissing.xml"));

        // The relative target resolves next to the link, to the copied sample topicOrders.xml, so
        // even a link to a valid file is refused.
        Files.createSymbolicLink(new File(CONFIG, "topicLink.xml").toPath(), new File("topicOrders.xml").toPath());
        assertThrows(XmlFileLoadFailedException.class, () -> load("topicLink.xml"));
    }

    @Test
    public void directoryLoadsOnlyListedTopicFiles() throws Exception {
        write("topicUnlisted.xml", topic("topicUnlisted", "1", "1", "true"));
        write("orders.xml", topic("orders", "1", "1", "true"));
        // topicUnlisted has a file but is not listed; orders is listed and has a file yet is not
        // loaded either.
        write("topics.properties", "topicOrders\ntopicEvents\norders\n");

        // A null file name makes the loader read the whole directory through topics.properties.
        List<String> names = load(null).stream().map(TopicEntity::getTopicName).collect(Collectors.toList());
        // Compared as sets, so load order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("topicOrders", "topicEvents")), new HashSet<>(names));
    }

    @Test
    public void aValueOutOfRangeSkipsTheTopic() throws Exception {
        // 32 partitions is the highest value accepted; the next case shows 33 is refused.
        write("topicX.xml", topic("topicX", "32", "1", "false"));
        assertEquals(1, load("topicX.xml").size());

        // Each document breaks one rule. Partitions are 0 or 33, replications are 0, the flag is
        // upper-case TRUE, or the limit flag is yes.
        for (String xml : Arrays.asList(topic("topicX", "0", "1", "true"), topic("topicX", "33", "1", "true"),
                topic("topicX", "1", "0", "true"), topic("topicX", "1", "1", "TRUE"),
                topic("topicX", "1", "1", "true").replace(">false</limit", ">yes</limit"))) {
            write("topicX.xml", xml);
            // The document is the assertion message, so a failure shows which case loaded.
            assertEquals(xml, Collections.emptyList(), load("topicX.xml"));
        }
    }

    @Test
    public void anotherRootOrADoctypeSkipsTheFile() throws Exception {
        // Both <topic> and </topic> contain topic>, so the whole root becomes topics.
        write("topicX.xml", topic("topicX", "1", "1", "true").replace("topic>", "topics>"));
        assertEquals(Collections.emptyList(), load("topicX.xml"));

        write("topicX.xml", "<!DOCTYPE topic>" + topic("topicX", "1", "1", "true"));
        assertEquals(Collections.emptyList(), load("topicX.xml"));
    }

    @Test
    public void dynamicExpansionRaisesPartitionsToTheNodesThatCapReplications() throws Exception {
        // With 2 nodes, 3 replications are capped to 2, and dynamic expansion raises 1 partition
        // to those 2 nodes.
        TopicCreateAttribute.setKafkaNodeNum(2);
        write("topicX.xml", topic("topicX", "1", "3", "true").replace("</partitions>",
                "</partitions><partitions.dynamicexpansion.enable>true</partitions.dynamicexpansion.enable>"));

        TopicEntity topic = load("topicX.xml").get(0);
        assertEquals("2", topic.getPartitions());
        assertEquals("2", topic.getReplications());
    }
}
