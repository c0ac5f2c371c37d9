/*
 * Connects to ZooKeeper through Kafka's KafkaZkClient and lists the child node names under
 * /brokers/topics, one per topic registered there. The constructor opens the client, and
 * listAllTopics does one read and then closes it.
 */
package com.huawei.dmq.impl;

import java.util.ArrayList;
import java.util.List;

import kafka.zk.KafkaZkClient;

import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;

public class ListTopics {
    private static final Logger LOG = LoggerFactory.getLogger(ListTopics.class);

    private static final String BROKER_TOPICS_PATH = "/brokers/topics";
    private static final String TEST_METRIC_GROUP = "testMetricGroup";
    private static final String TEST_METRIC_TYPE = "testMetricType";
    private static final String TEST_METRIC_NAME = "testListTopics";

    private static final int SESSION_TIME_OUT_MS = 30000;
    private static final int CONNECTION_TIME_OUT_MS = 30000;
    private static final int MAX_INT = Integer.MAX_VALUE;


    private final KafkaZkClient zkClient;

    public ListTopics(String zkServers) {
        // Both the session and the connection timeout are 30000 ms (30 s). The true flag and the
        // metric group, type and name strings are passed unchanged to KafkaZkClient.apply.
        zkClient = KafkaZkClient.apply(zkServers,
                true,
                SESSION_TIME_OUT_MS,
                CONNECTION_TIME_OUT_MS,
                MAX_INT,
                Time.SYSTEM,
                TEST_METRIC_GROUP,
                TEST_METRIC_TYPE,
                Option.apply(TEST_METRIC_NAME));
    }

    public List<String> listAllTopics() {
        if (zkClient == null) {
            LOG.warn("Get zkUtils failed.");
            return null;
        }

        List<String> allTopics;
        try {
            // getChildren returns a Scala Seq, which is viewed as a Java collection and copied
            // into a new ArrayList, so the result stays usable after the client is closed.
            allTopics = new ArrayList<>(JavaConverters.asJavaCollectionConverter(
                    zkClient.getChildren(BROKER_TOPICS_PATH)).asJavaCollection());
        } finally {
            // The client is closed here, even when the read fails, and never reopened, so a second
            // call on the same instance uses a closed client.
            zkClient.close();
        }

        return allTopics;
    }

}
