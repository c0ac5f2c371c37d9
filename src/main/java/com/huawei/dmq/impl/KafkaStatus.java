package com.huawei.dmq.impl;

import com.huawei.dmq.info.PropertiesInfo;
import com.huawei.dmq.loader.TopicCreateAttribute;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KafkaStatus is an method that tests the status of the kafka service.
 */
public final class KafkaStatus implements PropertiesInfo {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaStatus.class);

    private static final String BROKERS_IDS_PATH = "/brokers/ids";
    private static final int ZERO = 0;
    private static final int SLASH = '/';

    private boolean kafkaReady;
    private String rootPath = "";
    private List<String> kafkaBrokersIds;

    /**
     * Refresh kafka's status from the broker ids registered in zookeeper.
     */
    private void forwardKafkaStatus() {
        // A new connection is made for each check and is closed even when connecting fails.
        ZookeeperClient zkClient = new ZookeeperClient();
        if (zkClient.connectToZKServer(getZKServers())) {
            List<String> kafkaIds = zkClient.getChildren(rootPath + BROKERS_IDS_PATH);
            // Ready needs at least as many registered broker ids as bootstrap.servers entries. A
            // failed connection keeps the previous kafkaReady.
            if (kafkaIds == null || kafkaIds.size() < getKafkaNodesNum()) {
                kafkaReady = false;
            } else {
                kafkaReady = true;
                kafkaBrokersIds = kafkaIds;
            }
        }
        zkClient.closeZk();
    }

    /**
     * For "h1:2181,h2:2181/kafka", this returns "h1:2181,h2:2181" and sets rootPath to "/kafka".
     */
    private String getZKServers() {
        Properties kafkaProp = getPropFromConfig(SERVER_PROP_PATH);
        String zkConnection = kafkaProp.getProperty("zookeeper.connect");
        String zkServersAddress;
        // split off the chroot path at the first '/'
        int idx = zkConnection.indexOf(SLASH);
        // A '/' at index 0, or no '/' at all, leaves rootPath unchanged, which starts as "".
        if (idx > ZERO) {
            zkServersAddress = zkConnection.substring(ZERO, idx);
            rootPath = zkConnection.substring(idx);
        } else {
            zkServersAddress = zkConnection;
        }
        LOG.info("Zookeeper servers addresses are {}.", zkServersAddress);
        return zkServersAddress;
    }

    /**
     * read propeities from config file.
     *
     * @param config path
     * @return properties
     */
    private Properties getPropFromConfig(String config) {
        // Any failure yields empty Properties. A missing file is created and given permissions
        // first.
        Properties prop = new Properties();
        try {
            File inputCfgFile = FileUtils.getFile(config);
            if (ConsumeTopics.setFilePermission(inputCfgFile)) {
                InputStream inputStream = FileUtils.openInputStream(inputCfgFile);
                try {
                    prop.load(inputStream);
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
            LOG.error("File load failed.");
        }
        return prop;
    }

    public String getZKAddress() {
        // Unlike getZKServers, this keeps the chroot path in the returned string.
        Properties kafkaProp = getPropFromConfig(SERVER_PROP_PATH);
        return kafkaProp.getProperty("zookeeper.connect");
    }

    /**
     * Check kafka is ready and return the result using a boolean variable.
     *
     * @return the result of kafka status after using forwardKafkaStatus method
     */
    public boolean isKafkaReady() {
        // One check, then up to getCreateTopicMaxCount more, with the configured sleep before
        // each. An interrupted sleep ends the wait with the status found so far.
        forwardKafkaStatus();
        int sleepNum = TopicCreateAttribute.getCreateTopicMaxCount();
        while (!kafkaReady && sleepNum > ZERO) {
            try {
                Thread.sleep(TopicCreateAttribute.getCreateTopicSleepTime());
                sleepNum--;
                forwardKafkaStatus();
            } catch (InterruptedException e) {
                LOG.error("Main thread interrupted in isKafkaReady.", e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        return kafkaReady;
    }

    Properties getPropConfig() {
        String path;
        // Same file choice as ConsumeTopics.createConsumer: client config if present, else
        // consumer config.
        if (Files.exists(Paths.get(CLIENT_PROP_PATH))) {
            path = CLIENT_PROP_PATH;
        } else {
            path = CONSUMER_PROP_PATH;
        }
        LOG.warn("path: {}", path);
        return getPropFromConfig(path);
    }

    /**
     * For getting kafka's servers addresses in the cluster.
     *
     * @return a string of kafka's servers addresses
     */
    String getKafkaNodesList() {
        String path;
        if (Files.exists(Paths.get(CLIENT_PROP_PATH))) {
            path = CLIENT_PROP_PATH;
        } else {
            path = CONSUMER_PROP_PATH;
        }
        LOG.warn("path: {}", path);
        Properties consumerProp = getPropFromConfig(path);
        return consumerProp.getProperty("bootstrap.servers");
    }

    /**
     * For getting kafka's servers numbers according to the getKafkaNodesList method.
     *
     * @return the number of kafka's servers
     */
    public int getKafkaNodesNum() {
        // "a:9092,b:9092" gives 2. An empty value still gives 1, and a missing key throws
        // NullPointerException.
        return getKafkaNodesList().split(",").length;
    }

    public List<String> getKafkaBrokersIds() {
        // Stays null until a readiness check succeeds.
        return kafkaBrokersIds;
    }
}
