/*
 * Static file checks used by the topic loader. One confirms that a path is a plain regular file;
 * the other reads the topic names that topics.properties allows.
 */
package com.huawei.dmq.loader;

import com.huawei.dmq.info.PropertiesInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface DirFileSecureCheck extends PropertiesInfo {
    Logger LOG = LoggerFactory.getLogger(DirFileSecureCheck.class);

    /**
     * The first test follows symbolic links, while the second reads attributes with
     * NOFOLLOW_LINKS. A link pointing at a regular file therefore passes the first test and is
     * still rejected.
     */
    static boolean judgeIsRegularFile(File file) {
        if (!(file.isFile() && file.exists())) {
            LOG.error("The topics create attribute is not a normal file or the file not exists.");
            return false;
        }

        try {
            BasicFileAttributes attr = Files.readAttributes(file.toPath(),
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attr.isRegularFile();
        } catch (IOException e) {
            LOG.error("An exception occurred in checking file.");
        }

        return false;
    }

    /**
     * Each line of topics.properties is one entry, returned as read and not trimmed, so a line
     * with a trailing space does not match a plain topic name.
     */
    static List<String> getTopicsInUse() throws IOException {
        final Path file = Paths.get(TOPICS_PROP_PATH);

        if (Files.isDirectory(file) || !Files.exists(file)) {
            throw new IOException("invalid topics.properties file: " + file);
        }

        try {
            return Files.readAllLines(file);
        } catch (IOException e) {
            throw new IOException("failed to load topics.properties, error");
        }
    }
}
