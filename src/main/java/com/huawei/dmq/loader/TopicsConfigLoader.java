/*
 * Builds the list of topics to create from per-topic XML files in the config directory. load
 * starts a fresh list and fills it in one of two modes: from a single named file, or from every
 * directory file whose name topics.properties allows. Each file must pass a regular-file check. It
 * is then parsed into a DOM document and turned into a TopicEntity by TopicsConfigXmlParser, and
 * the entity is kept only if isParaMeetRequire accepts it.
 */
package com.huawei.dmq.loader;

import com.huawei.dmq.exception.XmlFileLoadFailedException;
import com.huawei.dmq.info.PropertiesInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class TopicsConfigLoader implements PropertiesInfo {
    private static final Logger LOG = LoggerFactory.getLogger(TopicsConfigLoader.class);

    private static final int ZERO = 0;
    /**
     * Held as an int so that it can be passed to String.indexOf(int).
     */
    private static final int DOT = '.';

    /**
     * Replaced on every load, so results from an earlier load are dropped; the field is null
     * before the first load.
     */
    private List<TopicEntity> topicEntities;

    public void load(String fileName) throws XmlFileLoadFailedException {
        LOG.info("Begin to load create topisc config.");
        TopicsConfigXmlParser topicsConfigXmlParser = new TopicsConfigXmlParser();
        topicEntities = new ArrayList<>();
        forwardTopicEntities(topicsConfigXmlParser, fileName);
    }

    /**
     * 公式化待新建Topic列表
     */
    private void forwardTopicEntities(TopicsConfigXmlParser topicsConfigXmlParser, String fileName)
            throws XmlFileLoadFailedException {
        File path = new File(TOPICS_XML_PATH);

        // In single-file mode the path is the given name inside the directory.
        if (fileName != null) {
            if (StringUtils.isNotEmpty(TOPICS_XML_PATH + fileName)) {
                File file = FileUtils.getFile(TOPICS_XML_PATH, fileName);

                if (file == null || !DirFileSecureCheck.judgeIsRegularFile(file)) {
                    throw new XmlFileLoadFailedException("Xml load failed.");
                }

                Document document = loadTopicsConfig(file);

                TopicEntity topicEntity = topicsConfigXmlParser.parse(document);

                // The file name must be the topic name plus ".xml", so topicA.xml must name
                // topicA. On a mismatch nothing is added and load returns normally.
                if (null != topicEntity && !file.getName().equals(topicEntity.getTopicName() + ".xml")) {
                    LOG.warn("The file name {} not match topic name {}, the topic is not created!", file.getName(),
                            topicEntity.getTopicName());
                    return;
                }

                if (null != topicEntity && topicEntity.isParaMeetRequire()) {
                    topicEntities.add(topicEntity);
                }
            }
        } else {
            // Keeps names that start with "topic", end with ".xml", and whose part before the
            // first dot is a line of topics.properties, so topicA.xml is kept only if topicA is
            // listed. The properties file is read again for each entry, and if it cannot be read
            // the entry is dropped.
            File[] files = path.listFiles((dir, name) -> {
                boolean isTopicsInUse = false;

                // names without a '.' have no topic name part to look up
                if (name.indexOf(DOT) >= ZERO) {
                    try {
                        isTopicsInUse = DirFileSecureCheck.getTopicsInUse().contains(name.substring(ZERO, name.indexOf(DOT)));
                    } catch (IOException exception) {
                        LOG.error("fail to get topic in user");
                    }
                }

                return name.startsWith("topic") && name.endsWith(".xml") && isTopicsInUse;
            });

            if (files != null) {
                for (File fileItem : files) {
                    // One non-regular file stops the whole load with an exception, and entities
                    // added before it stay in the list.
                    if (!DirFileSecureCheck.judgeIsRegularFile(fileItem)) {
                        throw new XmlFileLoadFailedException("Xml load failed.");
                    }

                    Document document = loadTopicsConfig(fileItem);

                    TopicEntity topicEntity = topicsConfigXmlParser.parse(document);

                    // Unlike single-file mode, this branch does not compare the file name with the
                    // topic name.
                    if (null != topicEntity && topicEntity.isParaMeetRequire()) {
                        topicEntities.add(topicEntity);
                    }
                }
            }
        }
    }

    /**
     * 加载单个topic.xml文件
     */
    private Document loadTopicsConfig(File file) {
        // Returns null on any configuration, read or parse failure. The parser then logs the
        // problem and returns null, so the file is skipped.
        LOG.info("Load topics config xml: {}.", file.getName());
        Document document = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // External entities are turned off and any DOCTYPE declaration is refused, so a file
            // containing a DOCTYPE fails with SAXException and yields null.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

            document = factory.newDocumentBuilder().parse(file);
            LOG.info("Load topics config xml: {} success.", file.getName());
        } catch (ParserConfigurationException e) {
            LOG.error("Failed to load topics config xml: {}, error-msg.", file.getName(), e);
        } catch (IOException | SAXException e){
            LOG.error("Failed to load service config xml: {}, error-msg.",file.getName());
        }
        return document;
    }

    public List<TopicEntity> getTopicEntities() {
        return topicEntities;
    }
}
