/*
 * Holds one topic's settings as strings. The XML parser fills them one element at a time, and
 * isParaMeetRequire checks them before the loader keeps the entity. Two setters do more than store
 * a value: setReplications caps it at the Kafka node count, and
 * setPartitionsDynamicExpansionEnable may raise partitions up to that count. Both read
 * TopicCreateAttribute at call time. Because the parser calls setters in document order,
 * partitions must already be set when the expansion flag is applied.
 */
package com.huawei.dmq.loader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TopicEntity {
    private static final Logger LOG = LoggerFactory.getLogger(TopicEntity.class);
    private static final int ONE = 1;
    private static final int THREE = 3;
    private static final int THIRTY_TWO = 32;
    private static final long ONE_LONG = 1L;
    /**
     * This is the upper limit for segmentBytes only; the other byte and ms values have no upper
     * bound.
     */
    private static final long MAX_NUMBER = Integer.MAX_VALUE;
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    private String topicName;
    private String partitions;
    private String replications;
    private String segmentBytes;
    private String retentionBytes;
    private String retentionCommitOffsetEnable;
    private String limitUnConsumedOffsetEnable;
    private String retentionCommitOffsetMs;
    private String retentionMs;

    /**
     * The parser logs each parsed entity through this.
     */
    public String toString() {
        return "TopicEntity [topicName=" + topicName + ", partitions=" + partitions + ", replications=" + replications
                + ", segmentBytes=" + segmentBytes + ", retentionBytes=" + retentionBytes
                + ", retentionCommitOffsetEnable=" + retentionCommitOffsetEnable + ", limitUnConsumedOffsetEnable="
                + limitUnConsumedOffsetEnable + ", retentionCommitOffsetMs=" + retentionCommitOffsetMs + ", retentionMs="
                + retentionMs + "]";
    }

    /**
     * The checks run in field order and stop at the first failure, logging the rejected value.
     * Values are parsed without catching errors, so a null or non-numeric numeric field throws
     * NumberFormatException instead of returning false; "3 " with a trailing space also throws.
     */
    boolean isParaMeetRequire() {
        int partitionsNum = Integer.parseInt(this.partitions);

        if (partitionsNum < ONE || partitionsNum > THIRTY_TWO) {
            LOG.warn("The partition num {} is not correct, the topic {} is not created!", this.partitions,
                    this.topicName);
            return false;
        }

        int replicationsNum = Integer.parseInt(this.replications);

        if (replicationsNum < ONE || replicationsNum > THREE) {
            LOG.warn("The replication num {} is not correct, the topic {} is not created!", this.replications,
                    this.topicName);
            return false;
        }

        long segmentBytesNum = Long.parseLong(this.segmentBytes);

        // segmentBytes must lie between 1 and Integer.MAX_VALUE: 1073741824 passes and 4294967296
        // fails.
        if (segmentBytesNum < ONE_LONG || segmentBytesNum > MAX_NUMBER) {
            LOG.warn("The segmentBytes num {} is not correct, the topic {} is not created!", this.segmentBytes,
                    this.topicName);
            return false;
        }

        long retentionBytesNum = Long.parseLong(this.retentionBytes);

        if (retentionBytesNum < ONE_LONG) {
            LOG.warn("The retentionBytes num {} is not correct, the topic {} is not created!", this.retentionBytes,
                    this.topicName);
            return false;
        }

        // Each flag must be exactly "true" or "false". The comparison is case-sensitive, so "True"
        // rejects the topic.
        if (!(TRUE.equals(this.retentionCommitOffsetEnable) || FALSE.equals(this.retentionCommitOffsetEnable))) {
            LOG.warn("The retention_commitoffset_enable only select true or false, the topic {} is not created!",
                    this.topicName);
            return false;
        }

        if (!(TRUE.equals(this.limitUnConsumedOffsetEnable) || FALSE.equals(this.limitUnConsumedOffsetEnable))) {
            LOG.warn("The limit_unconsumedoffset_enable only select true or false, the topic {} is not created!",
                    this.topicName);
            return false;
        }

        long retentionCommitOffsetMsNum = Long.parseLong(this.retentionCommitOffsetMs);

        if (retentionCommitOffsetMsNum < ONE_LONG) {
            LOG.warn("The retentionCommitOffsetMs {} is not correct, the topic {} is not created!",
                    this.retentionCommitOffsetMs, this.topicName);
            return false;
        }

        long retentionMsNum = Long.parseLong(this.retentionMs);

        if (retentionMsNum < ONE_LONG) {
            LOG.warn("The retentionMs {} is not correct, the topic {} is not created!", this.retentionMs,
                    this.topicName);
            return false;
        }

        return true;
    }

    void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Only an exact "true" has an effect, and it can only raise partitions. With partitions "3"
     * and 5 nodes the value becomes "5"; with 2 nodes it stays "3". The method parses the current
     * partitions value, so it throws NumberFormatException if partitions has not been set yet.
     */
    void setPartitionsDynamicExpansionEnable(String partitionsDynamicExpansionEnable) {
        if (TRUE.equals(partitionsDynamicExpansionEnable)) {
            int kafkaNodeNum = TopicCreateAttribute.getKafkaNodeNum();
            if (kafkaNodeNum > Integer.parseInt(this.partitions)) {
                this.partitions = String.valueOf(kafkaNodeNum);
            }
        }
    }

    /**
     * Caps replications at the node count and stores the number as parsed: "3" with 2 nodes
     * becomes "2", and "03" with 3 or more nodes becomes "3". If the node count was never set it
     * is 0, so every value becomes "0" and later fails the 1 to 3 check.
     */
    public void setReplications(String replications) {
        int replicationNum = Integer.parseInt(replications);
        if (replicationNum > TopicCreateAttribute.getKafkaNodeNum()) {
            replicationNum = TopicCreateAttribute.getKafkaNodeNum();
        }

        this.replications = String.valueOf(replicationNum);
    }

    void setSegmentBytes(String segmentBytes) {
        this.segmentBytes = segmentBytes;
    }

    void setRetentionBytes(String retentionBytes) {
        this.retentionBytes = retentionBytes;
    }

    void setRetentionCommitOffsetEnable(String retentionCommitOffsetEnable) {
        this.retentionCommitOffsetEnable = retentionCommitOffsetEnable;
    }

    void setLimitUnConsumedOffsetEnable(String limitUnConsumedOffsetEnable) {
        this.limitUnConsumedOffsetEnable = limitUnConsumedOffsetEnable;
    }

    void setRetentionCommitOffsetMs(String retentionCommitOffsetMs) {
        this.retentionCommitOffsetMs = retentionCommitOffsetMs;
    }

    void setRetentionMs(String retentionMs) {
        this.retentionMs = retentionMs;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getPartitions() {
        return partitions;
    }

    public String getReplications() {
        return replications;
    }

    public String getSegmentBytes() {
        return segmentBytes;
    }

    public String getRetentionBytes() {
        return retentionBytes;
    }

    public String getRetentionCommitOffsetEnable() {
        return retentionCommitOffsetEnable;
    }

    public String getLimitUnConsumedOffsetEnable() {
        return limitUnConsumedOffsetEnable;
    }

    public String getRetentionCommitOffsetMs() {
        return retentionCommitOffsetMs;
    }

    public String getRetentionMs() {
        return retentionMs;
    }

    public void setPartitions(String partitions) {
        this.partitions = partitions;
    }

}
