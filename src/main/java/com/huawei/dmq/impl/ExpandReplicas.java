package com.huawei.dmq.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kafka.admin.ReassignPartitionsCommand;
import kafka.common.AdminCommandFailedException;
import kafka.zk.KafkaZkClient;
import kafka.zk.ReassignPartitionsZNode;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.mutable.ArrayBuffer;

/**
 * ExpandReplicas is an method that expands the replicas of the entity topics.
 */
public class ExpandReplicas {
    private static final Logger LOG = LoggerFactory.getLogger(ExpandReplicas.class);

    private static final long THOUSAND = 1000L;
    private static final int ZERO = 0;
    private static final int TWO = 2;
    private static final int THREE = 3;
    private static final int TWENTY = 20;

    private final KafkaZkClient zkClient;
    private final List<String> kafkaList;

    /**
     * create assignment json text for every topic.
     *
     * @param topicsToMoveJsonString topics-to-move.json file text
     * @return assignment json text for every topic
     */
    private String generate(String topicsToMoveJsonString) {
        ArrayBuffer<Object> brokerIds = new ArrayBuffer<>();
        for (String kafkaServer : kafkaList) {
            brokerIds.$plus$eq(Integer.valueOf(kafkaServer));
        }
        // the proposed assignment, as reassignment json without log_dirs
        return new String(ReassignPartitionsZNode.encode(ReassignPartitionsCommand.generateAssignment(zkClient,
                brokerIds, topicsToMoveJsonString, true)._1()), StandardCharsets.UTF_8);
    }

    /**
     * submit the assignment json text.
     *
     * @param reassignmentJsonString assignment json text
     */
    private void execute(String reassignmentJsonString) {
        LOG.warn("paratemer is {}", reassignmentJsonString);
        ReassignPartitionsCommand.Throttle$ throttle = ReassignPartitionsCommand.Throttle$.MODULE$;
        ReassignPartitionsCommand.executeAssignment(zkClient, Option.empty(), reassignmentJsonString,
                throttle.apply(-1L, -1L, throttle.apply$default$3()), ReassignPartitionsCommand.executeAssignment$default$5());
    }

    /**
     * verify result of rebalance partition.
     *
     * @param reassignmentJsonString verify json text
     */
    private void verify(String reassignmentJsonString) {
        ReassignPartitionsCommand.verifyAssignment(zkClient, null, reassignmentJsonString);
    }

    /**
     * expand the replicas of the topics listed in the json file.
     *
     * @param topicsToMoveJsonFilePath path of the topics-to-move json file
     * @return true represent expand replicas success
     */
    public boolean expandReplicas(String topicsToMoveJsonFilePath) {
        try {
            String topicsToMoveJsonString = readJsonFile(topicsToMoveJsonFilePath);
            // A missing file makes readFileToString throw IOException, so this returns false. A
            // null result is treated as nothing to move and counts as success.
            if (topicsToMoveJsonString == null) {
                LOG.error("File topics-to-move.json is null, not expand replicas.");
                return true;
            }
            String reassignmentJsonString = generate(topicsToMoveJsonString);
            // Every integer array in the JSON is replaced by the same broker list. For example,
            // "[1,2,3]" and "[10,11]" become "[a,b,c]".
            Pattern pattern = Pattern.compile("\\[(\\d+,)*(\\d+)\\]");
            Matcher matcher = pattern.matcher(reassignmentJsonString);
            reassignmentJsonString = matcher.replaceAll(getBrokerInfo().toString());

            LOG.info("Topics to move json is {}, Reassignment json is {}.",
                    topicsToMoveJsonString, reassignmentJsonString);

            // retry up to twenty times
            int retry = 1;
            // A failed execute or an interrupted wait uses up one attempt, and a completed verify
            // ends the loop.
            while (retry <= TWENTY) {
                LOG.info("Reassign partitions, retry is {}.", retry);
                try {
                    try {
                        execute(reassignmentJsonString);
                    } catch (AdminCommandFailedException e) {
                        LOG.error("Failed to reassign partitions, not expand replicas.", e);
                        retry++;
                        continue;
                    }

                    // wait 3s before verifying the reassignment
                    Thread.sleep(THREE * THOUSAND);
                    verify(reassignmentJsonString);
                    break;
                } catch (InterruptedException e) {
                    LOG.error("Expand replicas failed.", e);
                    Thread.currentThread().interrupt();
                    retry++;
                }
            }

            // failed when all retries are used up
            if (retry <= TWENTY) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            LOG.error("File load failed.");
        }
        return false;
    }

    // list of up to the first three brokers
    private StringBuilder getBrokerInfo() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append('[');
        int len = kafkaList.size();
        for (int i = ZERO; i < len && i < THREE; i++) {
            if (i != len - 1 && i != TWO) {
                sBuilder.append(kafkaList.get(i)).append(',');
            } else {
                sBuilder.append(kafkaList.get(i));
            }
        }
        sBuilder.append(']');
        return sBuilder;
    }

    /**
     * Read json file to string.
     *
     * @param filePath json's file path
     * @return The implementation of the String object;
     */
    private String readJsonFile(String filePath) throws IOException {
        File jsonFile = FileUtils.getFile(filePath);
        String jsonString = null;
        if (jsonFile != null) {
            jsonString = FileUtils.readFileToString(jsonFile, "UTF-8");
        }
        return jsonString;
    }

    /**
     * constructure method.
     *
     * @param zkClient zk client
     * @param kafkaList kakfa servers
     */
    public ExpandReplicas(KafkaZkClient zkClient, List<String> kafkaList) {
        this.zkClient = zkClient;
        this.kafkaList = kafkaList;
    }
}
