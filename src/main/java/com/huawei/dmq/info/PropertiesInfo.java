/*
 * Holds the configuration file paths and a file-name pattern shared by the types that implement or
 * extend this interface. Every path is built once, when the interface is first initialised, from
 * the config.baseDir system property, so that property must be set before any of these constants
 * is read.
 */
package com.huawei.dmq.info;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public interface PropertiesInfo {
    String BASE_DIR = System.getProperty("config.baseDir");
    /**
     * When config.baseDir is unset or names no directory this is empty, and every path below
     * resolves against the working directory, e.g. config/topics.properties.
     */
    String KAFKA_CONFIG_DIR = validateFilePath(BASE_DIR) ? BASE_DIR : "";
    String CONFIG = "config";
    String TOPICS_TO_MOVE_PATH = Paths.get(KAFKA_CONFIG_DIR, CONFIG, "topics-to-move.json").toString();
    String CONSUMER_PROP_PATH = Paths.get(KAFKA_CONFIG_DIR, CONFIG, "consumer.properties").toString();
    String CLIENT_PROP_PATH = Paths.get(KAFKA_CONFIG_DIR, CONFIG, "client.properties").toString();
    String SERVER_PROP_PATH = Paths.get(KAFKA_CONFIG_DIR, CONFIG, "server.properties").toString();
    String TOPICS_PROP_PATH = Paths.get(KAFKA_CONFIG_DIR, CONFIG, "topics.properties").toString();
    /**
     * Unlike the other paths, this one is the config directory itself; the loader reads the
     * per-topic XML files from it.
     */
    String TOPICS_XML_PATH = Paths.get(KAFKA_CONFIG_DIR, CONFIG).toString();

    int MAXNAME = 50;
    int MAXSUFFIX = 5;
    /**
     * When used with matches(), this accepts 1 to 50 letters or digits, a dot, and 1 to 5 letters
     * or digits: topics.xml matches, but my-topic.xml does not.
     */
    String FILE_REGEX = "[a-zA-Z0-9]{1," + MAXNAME + "}\\." + "[a-zA-Z0-9]{1," + MAXSUFFIX + "}";
    Pattern FILE_PATTERN = Pattern.compile(FILE_REGEX);

    static boolean validateFilePath(String filePath) {
        if (filePath == null) {
            return false;
        }

        return Files.isDirectory(Paths.get(filePath));
    }
}
