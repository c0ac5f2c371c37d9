/*
 * Creates each configured topic through the Kafka AdminClient, confirms it appears under
 * /brokers/topics in ZooKeeper, then checks its partition and replica layout with ConsumeTopics,
 * sleeping between attempts. The constructor opens a ZooKeeper client and an AdminClient from
 * KafkaStatus settings; generateTopics then handles topics in list order, each with a create phase
 * and a verify phase sharing one attempt counter. On the first topic that fails it closes all
 * three clients and returns false. On success it records the __consumer_offsets replica count and
 * closes the consumer and AdminClient, but leaves the ZooKeeper client open for getZkClient and
 * closeZk.
 */
package com.huawei.dmq.impl;

import com.huawei.dmq.loader.TopicCreateAttribute;
import com.huawei.dmq.loader.TopicEntity;
import com.huawei.dmq.loader.TopicsConfigXmlParser;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

import kafka.zk.KafkaZkClient;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsOptions;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;

/**
 * GenerateTopics is an method that create topic by topic's specified attributes .
 */
public class GenerateTopics {
    private static final Logger LOG = LoggerFactory.getLogger(GenerateTopics.class);

    private static final int SESSION_TIME_OUT_MS = 30000;
    private static final int CONNECTION_TIME_OUT_MS = 30000;
    private static final int MAX_INT = Integer.MAX_VALUE;
    /**
     * Wait after requesting a delete before checking whether the topic is still pending deletion.
     */
    private static final long SLEEP_TIME = 60000L;
    /**
     * Attempts per topic, shared by create and verify phases, and granted once more after a
     * successful delete.
     */
    private static final int TRY_COUNT = 300;
    private static final int ZERO = 0;
    private static final String TOPIC_PATH = "/brokers/topics";
    private static final String DELETE_PATH = "/admin/delete_topics";
    private static final String TEST_METRIC_GROUP = "testMetricGroup";
    private static final String TEST_METRIC_TYPE = "testMetricType";
    private static final String BOOTSTRAP_SERVERS = "bootstrap.servers";
    private static final String TEST_METRIC_NAME = "testGenerateTopics";

    private final List<TopicEntity> topicEntities;
    private final KafkaZkClient zkClient;
    private final AdminClient adminClient;
    /**
     * Set only at the end of a fully successful generateTopics; stays 0 otherwise.
     */
    private int consumerOffsetsReplicas;

    /**
     * constructure method.
     *
     * @param topicEntities topic-entities
     * @param kafkaStatus kafkaStatus
     */
    public GenerateTopics(List<TopicEntity> topicEntities, KafkaStatus kafkaStatus) {
        this.topicEntities = topicEntities;
        // Arguments are the connect string, secure-connection flag, session and connection
        // timeouts, maximum in-flight requests, clock, and the metric group, type and name that
        // label this client's metrics.
        this.zkClient = KafkaZkClient.apply(kafkaStatus.getZKAddress(), true, SESSION_TIME_OUT_MS,
                CONNECTION_TIME_OUT_MS, MAX_INT, Time.SYSTEM, TEST_METRIC_GROUP, TEST_METRIC_TYPE,
                Option.apply(TEST_METRIC_NAME));
        // getPropConfig loads a new Properties object on each call, so adding bootstrap.servers
        // here affects only this AdminClient.
        Properties properties = kafkaStatus.getPropConfig();
        properties.put(BOOTSTRAP_SERVERS, kafkaStatus.getKafkaNodesList());
        adminClient = AdminClient.create(properties);

    }

    /**
     * create topic use kafka AdminClient createTopics method .
     *
     * @return create successful or not
     */
    public boolean generateTopics() {
        // One consumer serves every topic; setTopicEntity below switches its target and clears the
        // previous result.
        ConsumeTopics consumeTopic = new ConsumeTopics();
        ListIterator<TopicEntity> iterator = topicEntities.listIterator();
        consumeTopic.createConsumer();
        while (iterator.hasNext()) {
            TopicEntity topicEntity = iterator.next();
            consumeTopic.setTopicEntity(topicEntity);
            int retry = TRY_COUNT;
            // False means the create phase, true means the verify phase; deleteTried limits the
            // delete-and-recreate path to one use per topic.
            boolean topicCreateFlag = false;
            boolean deleteTried = false;
            while (retry > ZERO) {
                String topicName = topicEntity.getTopicName();
                // The NewTopic is rebuilt on every pass; the replication count is narrowed to
                // short as the AdminClient requires.
                NewTopic newTopic = new NewTopic(topicName, Integer.parseInt(topicEntity.getPartitions()),
                        (short) Integer.parseInt(topicEntity.getReplications()));
                newTopic.configs(toMap(getProperties(topicEntity)));
                if (!topicCreateFlag) {
                    try {
                        List<NewTopic> newTopics = new ArrayList<>();
                        newTopics.add(newTopic);
                        // The returned futures are not awaited; success is judged by the ZooKeeper
                        // children check that follows.
                        adminClient.createTopics(newTopics, new CreateTopicsOptions().timeoutMs(30000));
                        if (!zkClient.getChildren(TOPIC_PATH).contains(topicName)) {
                            LOG.error("Topic {} not find in zookeeper, retry.", topicName);
                            retry = nextRetry(retry, topicName);
                            topicCreateFlag = false;
                            continue;
                        }
                        // Moving to the verify phase does not spend an attempt.
                        topicCreateFlag = true;
                    } catch (TopicExistsException e) {
                        LOG.warn("Topic {} exists, not retry.", topicName, e);
                        // The loop stays in the create phase after spending one attempt.
                        retry = nextRetry(retry, topicName);
                        topicCreateFlag = false;
                    }
                } else {
                    try {
                        LOG.info("Topic {} create, begin to consume.", topicName);
                        // Each verify pass sleeps and spends an attempt before checking, so with
                        // 300 attempts and sleep S the verify phase can take up to 300 × S.
                        retry = nextRetry(retry, topicName);
                        consumeTopic.consumeTopic();
                        if (consumeTopic.isConsumeSuccess()) {
                            LOG.info("Topic {} consume success.", topicName);
                            break;
                        }
                        // Once attempts run out, the topic is deleted. If it has left
                        // /admin/delete_topics after the wait, it is recreated with a fresh 300
                        // attempts. deleteTried allows this only once per topic.
                        if (retry == ZERO && !deleteTried) {
                            List<String> deleteTopicList = new ArrayList<>();
                            deleteTopicList.add(topicName);
                            adminClient.deleteTopics(deleteTopicList);
                            Thread.sleep(SLEEP_TIME);
                            List<String> deleteTopics = new ArrayList<>(JavaConverters.asJavaCollectionConverter(
                                    zkClient.getChildren(DELETE_PATH)).asJavaCollection());
                            LOG.info("Topics need delete, the list is {}.", deleteTopics);
                            if (!deleteTopics.contains(topicName)) {
                                LOG.info("Topic {} delete success, begin to create topic.", topicName);
                                topicCreateFlag = false;
                                retry = TRY_COUNT;
                            }
                            deleteTried = true;
                        }
                    } catch (InterruptedException e) {
                        LOG.error("Topic {} delete failed.", topicName, e);
                        topicCreateFlag = false;
                    }
                }
            }
            // Reached when attempts run out or a break follows a successful check; only a failed
            // check stops the whole run.
            if (!consumeTopic.isConsumeSuccess()) {
                LOG.error("Create topic {} failed", topicEntity.getTopicName());
                closeZk();
                consumeTopic.closeConsumer();
                adminClient.close();
                return false;
            }
        }
        // Reached only after every topic passed its check.
        consumerOffsetsReplicas = consumeTopic.getTopicReplicasCount();
        consumeTopic.closeConsumer();
        adminClient.close();
        return true;
    }

    /**
     *  Convert properties to Map<String, String>.
     *
     * @param properties topic's extern attribute
     * @return Map<String, String>
     */
    private Map<String, String> toMap(Properties properties) {
        Map<String, String> result = new HashMap<>();
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            // Every key placed by getProperties is a String, so the cast holds.
            String name = (String) propertyNames.nextElement();
            String value = properties.getProperty(name);
            result.put(name, value);
        }
        return result;
    }

    /**
     * close zookeeper client.
     */
    public void closeZk() {
        if (zkClient != null) {
            zkClient.close();
        }
    }

    /**
     * sleep a while and let the try time -1.
     *
     * @param retry current retry count
     * @param topicName topic name
     * @return current retry count sub
     */
    private int nextRetry(int retry, String topicName) {
        try {
            // If interrupted, the flag is restored and the attempt is still spent; later
            // Thread.sleep calls then throw at once, so remaining attempts pass without waiting.
            Thread.sleep(TopicCreateAttribute.getCreateTopicSleepTime());
        } catch (InterruptedException e) {
            LOG.error("Main thread interrupted in generateTopics.", e);
            Thread.currentThread().interrupt();
        }
        retry--;
        LOG.info("Topic {} try left {} times.", topicName, retry);
        return retry;
    }

    /**
     * Create extern attribute of specified topic.
     *
     * @param topicEntity topic entity
     * @return Extern attributes
     */
    private Properties getProperties(TopicEntity topicEntity) {
        Properties properties = new Properties();
        // Properties rejects null values, so each TopicEntity getter used here must return a
        // non-null value.
        properties.put(TopicsConfigXmlParser.getSegmentBytes(), topicEntity.getSegmentBytes());
        properties.put(TopicsConfigXmlParser.getRetentionBytes(), topicEntity.getRetentionBytes());
        properties.put(TopicsConfigXmlParser.getRetentionCommitoffsetEnable(), topicEntity.getRetentionCommitOffsetEnable());
        properties.put(TopicsConfigXmlParser.getLimitUnconsumedoffsetEnable(), topicEntity.getLimitUnConsumedOffsetEnable());
        properties.put(TopicsConfigXmlParser.getRetentionCommitoffsetMs(), topicEntity.getRetentionCommitOffsetMs());
        properties.put(TopicsConfigXmlParser.getRetentionMs(), topicEntity.getRetentionMs());
        return properties;
    }

    /**
     * the getter method of zkClient.
     *
     * @return zkClient
     */
    public KafkaZkClient getZkClient() {
        return zkClient;
    }

    /**
     * get the number of __consumer_offsets' replicas.
     * @return get the number of __consumer_offsets' replicas
     */
    public int getConsumerOffsetsReplicas() {
        return consumerOffsetsReplicas;
    }
}
