/*
 * Turns the DOM document for one topic into a TopicEntity. parse checks that the root element is
 * named topic. getNodeKey then maps each direct child's name to a byte key, and switchName passes
 * the child's text to the matching TopicEntity setter. Setters run in document order, so a
 * repeated element overwrites the earlier value, and partitions must come before
 * partitions.dynamicexpansion.enable. A missing numeric element leaves its field null, which makes
 * isParaMeetRequire throw.
 */
package com.huawei.dmq.loader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TopicsConfigXmlParser {
    private static final Logger LOG = LoggerFactory.getLogger(TopicsConfigXmlParser.class);

    private static final String TOPIC = "topic";
    /**
     * These are the child element names, each mapped to one byte key in getNodeKey.
     */
    private static final String TOPIC_NAME = "name";
    private static final String PARTITIONS = "partitions";
    private static final String PARTITIONS_DYNAMICEXPANSION_ENABLE = "partitions.dynamicexpansion.enable";
    private static final String REPLICATIONS = "replications";
    private static final String SEGMENT_BYTES = "segment.bytes";
    private static final String RETENTION_BYTES = "retention.bytes";
    private static final String RETENTION_COMMITOFFSET_ENABLE = "retention.commitoffset.enable";
    private static final String LIMIT_UNCONSUMEDOFFSET_ENABLE = "limit.unconsumedoffset.enable";
    private static final String RETENTION_COMMITOFFSET_MS = "retention.commitoffset.ms";
    private static final String RETENTION_MS = "retention.ms";

    /**
     * These are the case values for the switch on nodeName.hashCode() in getNodeKey; each is
     * paired with one element name and one byte key.
     */
    private static final int HASHCODE_FOUR = -2022974992;
    private static final int HASHCODE_SIX = -1881203561;
    private static final int HASHCODE_TWO = -1825019988;
    private static final int HASHCODE_NINE = -1339220362;
    private static final int HASHCODE_FIVE = -772457061;
    private static final int HASHCODE_EIGHT = -211243334;
    private static final int HASHCODE_ZERO = 3373707;
    private static final int HASHCODE_ONE = 40454857;
    private static final int HASHCODE_SEVEN = 605499946;
    private static final int HASHCODE_THREE = 1423241767;
    /**
     * These byte keys are passed from getNodeKey to switchName, one per element name.
     */
    private static final byte ZERO = 0;
    private static final byte ONE = 1;
    private static final byte TWO = 2;
    private static final byte THREE = 3;
    private static final byte FOUR = 4;
    private static final byte FIVE = 5;
    private static final byte SIX = 6;
    private static final byte SEVEN = 7;
    private static final byte EIGHT = 8;
    private static final byte NINE = 9;

    /**
     * Marks a name that matches no element; children with this key are skipped.
     */
    private static final byte NONE_BYTE = -1;
    /**
     * These getters return the element names, for code that works with the same keys.
     */
    public static String getSegmentBytes() {
        return SEGMENT_BYTES;
    }

    public static String getRetentionBytes() {
        return RETENTION_BYTES;
    }

    public static String getRetentionCommitoffsetEnable() {
        return RETENTION_COMMITOFFSET_ENABLE;
    }

    public static String getLimitUnconsumedoffsetEnable() {
        return LIMIT_UNCONSUMEDOFFSET_ENABLE;
    }

    public static String getRetentionCommitoffsetMs() {
        return RETENTION_COMMITOFFSET_MS;
    }

    public static String getRetentionMs() {
        return RETENTION_MS;
    }

    /**
     * Returns null for a null document, or for a root element not named exactly topic, so the
     * loader skips such a file.
     */
    TopicEntity parse(Document document) {
        if (document == null) {
            LOG.error("Invalid xml document.");
            return null;
        }
        document.normalize();
        Element topicsNode = document.getDocumentElement();
        if (topicsNode == null || !TOPIC.equals(topicsNode.getNodeName())) {
            LOG.error("Invalid xml topicsNode.");
            return null;
        }

        return parseTopicCfg(topicsNode);
    }

    /**
     *获取topic.xml 中的读取值
     */
    private TopicEntity parseTopicCfg(Node element) {
        TopicEntity topicEntity = new TopicEntity();
        NodeList topicNode = element.getChildNodes();
        // Iterates over all direct children, including the whitespace text nodes between elements;
        // those never equal a known name, so they get NONE_BYTE and are skipped.
        for (int i = 0; i < topicNode.getLength(); i++) {
            Node node = topicNode.item(i);
            // getTextContent does not trim, so <partitions> 3 </partitions> yields " 3 ", which
            // the numeric parsing later rejects with NumberFormatException.
            String value = node.getTextContent();
            String nodeName = node.getNodeName();

            byte key = getNodeKey(nodeName);

            if (NONE_BYTE != key) {
                switchName(topicEntity, value, key);
            }
        }
        LOG.info(topicEntity.toString());
        return topicEntity;
    }

    /**
     * The hash only selects a candidate case; equals then confirms the exact name, so an unrelated
     * name with the same hash still gets NONE_BYTE. Names are case-sensitive: Partitions does not
     * match partitions.
     */
    private byte getNodeKey(String nodeName) {
        byte key = NONE_BYTE;
        switch (nodeName.hashCode()) {
            case HASHCODE_ZERO:
                if (TOPIC_NAME.equals(nodeName)) {
                    key = ZERO;
                }
                break;
            case HASHCODE_ONE:
                if (PARTITIONS.equals(nodeName)) {
                    key = ONE;
                }
                break;
            case HASHCODE_TWO:
                if (PARTITIONS_DYNAMICEXPANSION_ENABLE.equals(nodeName)) {
                    key = TWO;
                }
                break;
            case HASHCODE_THREE:
                if (REPLICATIONS.equals(nodeName)) {
                    key = THREE;
                }
                break;
            case HASHCODE_FOUR:
                if (SEGMENT_BYTES.equals(nodeName)) {
                    key = FOUR;
                }
                break;
            case HASHCODE_FIVE:
                if (RETENTION_BYTES.equals(nodeName)) {
                    key = FIVE;
                }
                break;
            case HASHCODE_SIX:
                if (RETENTION_COMMITOFFSET_ENABLE.equals(nodeName)) {
                    key = SIX;
                }
                break;
            case HASHCODE_SEVEN:
                if (LIMIT_UNCONSUMEDOFFSET_ENABLE.equals(nodeName)) {
                    key = SEVEN;
                }
                break;
            case HASHCODE_EIGHT:
                if (RETENTION_COMMITOFFSET_MS.equals(nodeName)) {
                    key = EIGHT;
                }
                break;
            case HASHCODE_NINE:
                if (RETENTION_MS.equals(nodeName)) {
                    key = NINE;
                }
                break;
            // Logs for any name whose hash matches no case, such as an unknown element.
            default:
                LOG.warn("nodeName hashCosd is error");
        }
        return key;
    }

    /**
     * Applies one value. The replications and expansion-flag setters interpret their values
     * immediately, so a non-numeric replications value throws here, during parsing, rather than in
     * isParaMeetRequire.
     */
    private void switchName (TopicEntity topicEntity, String value, byte key ) {
        switch (key){
            case ZERO:
                topicEntity.setTopicName(value);
                break;
            case ONE:
                topicEntity.setPartitions(value);
                break;
            case TWO:
                topicEntity.setPartitionsDynamicExpansionEnable(value);
                break;
            case THREE:
                topicEntity.setReplications(value);
                break;
            case FOUR:
                topicEntity.setSegmentBytes(value);
                break;
            case FIVE:
                topicEntity.setRetentionBytes(value);
                break;
            case SIX:
                topicEntity.setRetentionCommitOffsetEnable(value);
                break;
            case SEVEN:
                topicEntity.setLimitUnConsumedOffsetEnable(value);
                break;
            case EIGHT:
                topicEntity.setRetentionCommitOffsetMs(value);
                break;
            case NINE:
                topicEntity.setRetentionMs(value);
                break;
            default:
                LOG.warn("hashCosd is error");
        }
    }
}
