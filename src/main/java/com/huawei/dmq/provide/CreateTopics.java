/*
 * Command-line tool that reads its options, stores the retry count, retry sleep time and Kafka
 * broker count through static TopicCreateAttribute setters, loads a topic config file, and creates
 * the configured topics once KafkaStatus reports Kafka ready. After creation it logs every topic
 * listed through the ZooKeeper address, then may expand the replicas of the __consumer_offsets
 * topic. main maps a CreateTopicBaseException to exit code 1 and normal completion to exit code 0,
 * shutting down log4j before either exit.
 */
package com.huawei.dmq.provide;

import com.huawei.dmq.exception.CreateTopicBaseException;
import com.huawei.dmq.exception.KafkaNotReadyException;
import com.huawei.dmq.exception.TopicsCreateFailedException;
import com.huawei.dmq.impl.ExpandReplicas;
import com.huawei.dmq.impl.GenerateTopics;
import com.huawei.dmq.impl.KafkaStatus;
import com.huawei.dmq.impl.ListTopics;
import com.huawei.dmq.info.PropertiesInfo;
import com.huawei.dmq.loader.TopicCreateAttribute;
import com.huawei.dmq.loader.TopicsConfigLoader;

import java.util.List;

import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * create topic tool.<BR>
 *
 */
public final class CreateTopics implements PropertiesInfo {
    private static final Logger LOG = LoggerFactory.getLogger(CreateTopics.class);

    private static final int ZERO = 0;

    private static final int ONE = 1;

    private static final int THREE = 3;

    // default retry sleep time
    private static final int TEN = 10;

    // default config retry count time
    private static final int TWENTY = 20;

    /**
     * Command-line flags; each one takes its value from the next argument.
     */
    private static final String EXPAND_FLAG = "-b";

    private static final String COUNT_FLAG = "-c";

    private static final String SLEEP_FLAG = "-s";

    private static final String FILE_FLAG = "-f";

    private static final String NODE_NUM_FLAG = "-n";

    private static final String CREATE_TOPIC_FAIL = "Topics create Failed.";

    private int retrySleep = TEN; // default config retry sleep time:10
    // second

    private int retryCnt = TWENTY; // default config retry count:20

    /**
     * Set by -n; parseArgs rejects zero or negative values.
     */
    private int nodeNum = THREE;

    /**
     * Set by -b; Boolean.parseBoolean returns false for anything other than "true" (case ignored),
     * so any other value turns expansion off.
     */
    private boolean isExpandReplicas = true;

    /**
     * Stays null unless -f is given, and is passed unchanged to TopicsConfigLoader.load.
     */
    private String fileName;

    /**
     * main method.<BR>
     *
     * @param args
     *            args
     */
    public static void main(String[] args) {
        try {
            new CreateTopics().run(args);
        } catch (CreateTopicBaseException e) {
            LOG.error("create topics error.", e);
            // Flushes log4j appenders before System.exit ends the JVM.
            LogManager.shutdown();
            System.exit(1);
        }
        LogManager.shutdown();
        System.exit(0);
    }

    /**
     * run.<BR>
     *
     * @param args
     *            args
     * @throws CreateTopicBaseException
     *             e
     */
    public void run(String[] args) throws CreateTopicBaseException {
        parseArgs(args);
        // These values are stored before the config file is loaded and before the readiness check.
        TopicCreateAttribute.setCreateTopicMaxCount(retryCnt);
        TopicCreateAttribute.setCreateTopicSleepTime(retrySleep);
        KafkaStatus kafkaStatus = new KafkaStatus();
        int kafkaNodeCount = kafkaStatus.getKafkaNodesNum();
        TopicCreateAttribute.setKafkaNodeNum(kafkaNodeCount);

        // load config file
        TopicsConfigLoader topicsConfigLoader = new TopicsConfigLoader();
        topicsConfigLoader.load(fileName);

        if (!kafkaStatus.isKafkaReady()) {
            // The logged wait is the total retry budget, e.g. the defaults give 20 × 10 = 200 s.
            LOG.error("Sleep {} s, kafka is not ready.", retryCnt * retrySleep);
            throw new KafkaNotReadyException("Kafka is not ready");
        }
        LOG.info("Kafka is ready, begin to create topics.");
        GenerateTopics generateTopics = new GenerateTopics(topicsConfigLoader.getTopicEntities(), kafkaStatus);
        if (!generateTopics.generateTopics()) {
            LOG.error(CREATE_TOPIC_FAIL);
            throw new TopicsCreateFailedException(CREATE_TOPIC_FAIL);
        }
        LOG.info("Create topics success.");
        /*
         * list all topics
         */
        ListTopics listTopics = new ListTopics(kafkaStatus.getZKAddress());
        List<String> allTopics = listTopics.listAllTopics();
        LOG.info("All topics is {}", allTopics);
        // Every path from here ends with closeZk, so the ZooKeeper connection is closed whether or
        // not expansion runs.
        if (!isExpandReplicas) {
            LOG.error("Topic is no need to expand replicas.");
            generateTopics.closeZk();
        } else {
            int replicasCount = generateTopics.getConsumerOffsetsReplicas();
            // A replica count of zero or less is treated as the topic not existing.
            if (replicasCount <= ZERO) {
                LOG.error("Topic __consumer_offsets is not exist.");
                generateTopics.closeZk();
            } else {
                checkExpandReplicas(kafkaStatus, kafkaNodeCount, generateTopics, replicasCount);
            }
        }

    }

    private void checkExpandReplicas(KafkaStatus kafkaStatus, int kafkaNodeCount, GenerateTopics generateTopics,
            int replicasCount) {
        // Expands only when the current replica count is below both the broker count and three.
        // For example, 1 replica on 5 brokers expands, 2 replicas on 2 brokers does not, and 3
        // replicas never does.
        if ((replicasCount < kafkaNodeCount) && (replicasCount < THREE)) {
            // expand topic
            LOG.info("Start expand __consumer_offsets's replicas.");
            ExpandReplicas expandReplicas = new ExpandReplicas(generateTopics.getZkClient(),
                    kafkaStatus.getKafkaBrokersIds());
            if (expandReplicas.expandReplicas(TOPICS_TO_MOVE_PATH)) {
                LOG.info("Topic __consumer_offsets expand replicas success.");
            } else {
                LOG.error("Topic __consumer_offsets expand replicas failed.");
            }
        }
        // A failed expansion is only logged, not thrown, so run still returns normally and main
        // exits with 0.
        generateTopics.closeZk();
    }

    /**
     * parse start args.<BR>
     *
     * @param args args
     */
    private void parseArgs(String[] args) {
        // Unrecognised arguments are skipped. A flag given as the last argument makes
        // args[++index] throw ArrayIndexOutOfBoundsException, and a non-numeric value throws
        // NumberFormatException. main does not catch either of these.
        for (int index = ZERO; index < args.length; index++) {
            if (FILE_FLAG.equals(args[index])) {
                // The pre-increment consumes the value, so the loop does not test it as a flag on
                // the next pass.
                fileName = args[++index];
            } else if (SLEEP_FLAG.equals(args[index])) {
                retrySleep = Integer.parseInt(args[++index]);
            } else if (COUNT_FLAG.equals(args[index])) {
                retryCnt = Integer.parseInt(args[++index]);
            } else if (NODE_NUM_FLAG.equals(args[index])) {
                nodeNum = Integer.parseInt(args[++index]);
            } else if (EXPAND_FLAG.equals(args[index])) {
                isExpandReplicas = Boolean.parseBoolean(args[++index]);
            }

        }

        // All three values must be positive, and only the first one that fails is reported.
        if (retrySleep <= ZERO) {
            LOG.error("retrySleep is less then 0.");
            throw new IllegalArgumentException("retrySleep must greater then 0");
        } else if (retryCnt <= ZERO) {
            LOG.error("retryCnt is less then 0.");
            throw new IllegalArgumentException("retryCnt must greater then 0");
        } else if (nodeNum <= ZERO) {
            LOG.error("kafka node number is less then 0.");
            throw new IllegalArgumentException("nodeNum must greater then 0");
        }
    }
}
