/*
 * Builds one Kafka consumer from a client or consumer properties file and uses it only to fetch
 * topic partition metadata, never to read records. The caller runs createConsumer once, then for
 * each topic calls setTopicEntity, consumeTopic and isConsumeSuccess, and finally
 * getTopicReplicasCount and closeConsumer. setTopicEntity clears the consumeSuccess flag and only
 * a fully passing consumeTopic sets it. The static setFilePermission helper is also used by
 * KafkaStatus before it reads its own config files.
 */
package com.huawei.dmq.impl;

import com.huawei.dmq.info.PropertiesInfo;
import com.huawei.dmq.loader.TopicEntity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.ServerErrorException;

import org.apache.commons.io.FileUtils;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.PartitionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ConsumeTopic is an method that consume topic create by generat topics.
 */
public final class ConsumeTopics implements PropertiesInfo {
    private static final Logger LOG = LoggerFactory.getLogger(ConsumeTopics.class);

    /**
     * Internal offsets topic; getTopicReplicasCount reports the replica count of its first
     * partition.
     */
    private static final String TOPIC_CONSUMER_OFFSETS = "__consumer_offsets";

    private static final String KEY_DESERIALIZE = "key.deserializer";
    private static final String VALUE_DESERIALIZE = "value.deserializer";
    /**
     * Used for both key and value deserializers when the loaded file names none, since
     * KafkaConsumer refuses to start without them.
     */
    private static final String STRING_DESERIALIZE = "org.apache.kafka.common.serialization.StringDeserializer";
    private static final String PROTOCOL = "security.inter.broker.protocol";

    private static final String CONSUME_TOPIC_FAIL = "Consume topic failed";

    /**
     * Owner read/write/execute, group read, others nothing; applied to each config file before it
     * is read.
     */
    private static final String PERMISSION_FILE = "rwxr-----";

    /**
     * Set per topic by setTopicEntity; consumeTopic reads its name, partition count and
     * replication count.
     */
    private TopicEntity topicEntity;
    private boolean consumeSuccess;
    /**
     * Stays null until createConsumer builds it, so consumeTopic and getTopicReplicasCount need
     * createConsumer to have succeeded first.
     */
    private KafkaConsumer<String, String> kafkaConsumer;

    /**
     * create consumer.
     */
    void createConsumer() {
        String path;
        // The client properties file wins whenever it exists; the consumer file is the fallback.
        if (Files.exists(Paths.get(CLIENT_PROP_PATH))) {
            path = CLIENT_PROP_PATH;
        } else {
            path = CONSUMER_PROP_PATH;
        }
        LOG.warn("path: {}", path);
        try {
            File inputCfgFile = FileUtils.getFile(path);
            // If permissions cannot be set the file is not read and kafkaConsumer remains null; a
            // missing file is first created empty by setFilePermission.
            if (setFilePermission(inputCfgFile)) {
                InputStream inputStream = FileUtils.openInputStream(inputCfgFile);
                try {
                    Properties propConsumer = new Properties();
                    propConsumer.load(inputStream);
                    // A fixed group id replaces whatever the file sets.
                    propConsumer.put("group.id", "console_topic_consumer_");
                    if (!propConsumer.containsKey(KEY_DESERIALIZE)) {
                        propConsumer.put(KEY_DESERIALIZE, STRING_DESERIALIZE);
                    }
                    if (!propConsumer.containsKey(VALUE_DESERIALIZE)) {
                        propConsumer.put(VALUE_DESERIALIZE, STRING_DESERIALIZE);
                    }
                    // Auto-commit keys from the file are dropped so the consumer uses the library
                    // defaults.
                    propConsumer.remove("enable.auto.commit");
                    propConsumer.remove("auto.commit.interval.ms");
                    // the inter-broker protocol, if present, becomes the client's security protocol
                    if (propConsumer.containsKey(PROTOCOL)) {
                        propConsumer.put("security.protocol", propConsumer.remove(PROTOCOL));
                    }
                    kafkaConsumer = new KafkaConsumer<>(propConsumer);
                } catch (IOException ioException) {
                    LOG.error("load stream fail!");
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ioException) {
                        LOG.error("close stream fail!");
                    }
                }
            }
        } catch (IOException ioException) {
            LOG.error("Load consumer config file failed.");
        }
    }

    /**
     * set file permission.
     *
     * @param file file name
     * @return true or false
     */
    static boolean setFilePermission(File file) {
        // Null gives false; a missing file is created empty before its permissions are set, and
        // failure to create it gives false.
        if (null == file) {
            return false;
        }
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    return false;
                }
            } catch (IOException | SecurityException e) {
                LOG.error("setFilePermission exception");
                return false;
            }
        }
        return setFilePermission(file.toPath());
    }

    /**
     * set file permission.
     *
     * @param path file path
     * @return true or false
     */
    private static boolean setFilePermission(Path path) {
        if (null == path) {
            return false;
        }
        try {
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString(PERMISSION_FILE);
            // Setting POSIX permissions fails with UnsupportedOperationException on non-POSIX file
            // systems; that is caught below and yields false.
            Files.setPosixFilePermissions(path, perms);
            return true;
        } catch (IOException | UnsupportedOperationException | IllegalArgumentException | ClassCastException
                | SecurityException e) {
            LOG.error("setFilePermission(Path path, String perm) exception {}", e.getMessage());
        }
        return false;
    }

    void closeConsumer() {
        if (kafkaConsumer != null) {
            kafkaConsumer.close();
        }
    }

    /**
     * Test the entity topic.
     */
    void consumeTopic() {
        try {
            // partitionsFor asks the brokers for the topic's metadata; a null result means none
            // was returned.
            List<PartitionInfo> partitionInfos = kafkaConsumer.partitionsFor(topicEntity.getTopicName());
            if (partitionInfos == null) {
                LOG.info("Consume topic {} faild, beacuse get partitionInfo failed.", topicEntity.getTopicName());
                return;
            } else if (partitionInfos.size() != Integer.parseInt(topicEntity.getPartitions())) {
                LOG.warn("Consume topic {} faild, because partitionInfos size  is error,expect {} get {}",
                        topicEntity.getTopicName(), Integer.parseInt(topicEntity.getPartitions()),
                        partitionInfos.size());
                return;
            } else {
                for (PartitionInfo partitionInfo : partitionInfos) {
                    LOG.warn("Topic {} partition status desplays: {}",
                            topicEntity.getTopicName(), partitionInfo.toString());
                    // Each partition must list exactly the expected number of replicas; for
                    // example, expecting 3 and seeing 2 returns at once with consumeSuccess still
                    // false.
                    if (partitionInfo.replicas().length != Integer.parseInt(topicEntity.getReplications())) {
                        LOG.warn("Consume topic {}  faild, because replicas info is error,expect {} get {}",
                                topicEntity.getTopicName(), Integer.parseInt(topicEntity.getReplications()),
                                partitionInfo.replicas().length);
                        return;
                    }
                    // A short in-sync replica list is only logged and does not fail the check.
                    if (partitionInfo.inSyncReplicas().length != Integer.parseInt(topicEntity.getReplications())) {
                        LOG.warn("Topic {} inSyncReplicas are not equal with replicas, expect {} get {}",
                                topicEntity.getTopicName(), Integer.parseInt(topicEntity.getReplications()),
                                partitionInfo.inSyncReplicas().length);
                    }
                }
            }
            LOG.info("Consume topic {} sucess.", topicEntity.getTopicName());
            // Reached only after every partition passed the count checks.
            consumeSuccess = true;
        } catch (ServerErrorException e) {
            LOG.error(CONSUME_TOPIC_FAIL, e);
            consumeSuccess = false;
        }
    }

    /**
     * get internal topic replicas count.
     *
     * @return number of replicas
     */
    int getTopicReplicasCount() {
        // Returns 0 when the offsets topic has no metadata, otherwise the replica count of
        // partition 0 only.
        List<PartitionInfo> partitionInfos = kafkaConsumer.partitionsFor(TOPIC_CONSUMER_OFFSETS);
        if (partitionInfos == null || partitionInfos.isEmpty()) {
            LOG.error("topic {}'s partition count error.", TOPIC_CONSUMER_OFFSETS);
            return 0;
        } else {
            return partitionInfos.get(0).replicas().length;
        }
    }

    boolean isConsumeSuccess() {
        return consumeSuccess;
    }

    void setTopicEntity(TopicEntity topicEntity) {
        this.topicEntity = topicEntity;
        // a new topic has not been consumed yet
        consumeSuccess = false;
    }
}
