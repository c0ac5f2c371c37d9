/*
 * Keeps process-wide topic creation settings in static fields, which the caller sets and later
 * code reads. The node count must be set before any topic XML is parsed, because TopicEntity reads
 * it while its fields are being set.
 */
package com.huawei.dmq.loader;

public final class TopicCreateAttribute {
    private static final int UNIT = 100;

    private static int createTopicMaxCount;
    private static int createTopicSleepTime;
    private static int kafkaNodeNum;

    private TopicCreateAttribute() {
    }

    public static int getCreateTopicMaxCount() {
        return createTopicMaxCount;
    }

    public static void setCreateTopicMaxCount(int createTopicMaxCount) {
        TopicCreateAttribute.createTopicMaxCount = createTopicMaxCount;
    }

    public static int getCreateTopicSleepTime() {
        // The value is stored in units of 100, so a stored 5 is returned as 500.
        return createTopicSleepTime * UNIT;
    }

    public static void setCreateTopicSleepTime(int createTopicSleepTime) {
        TopicCreateAttribute.createTopicSleepTime = createTopicSleepTime;
    }

    static int getKafkaNodeNum() {
        return kafkaNodeNum;
    }

    public static void setKafkaNodeNum(int kafkaNodeNum) {
        TopicCreateAttribute.kafkaNodeNum = kafkaNodeNum;
    }
}
