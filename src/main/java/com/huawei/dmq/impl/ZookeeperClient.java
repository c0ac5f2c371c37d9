/*
 * Wraps a raw ZooKeeper handle in order to read the child names of a node. connectToZKServer must
 * run first, because it sets the zookeeper field that getChildren, exists and isConnected read;
 * closeZk clears that field. The class is its own Watcher, so connection events and the child
 * watches set by getChildren arrive at process, which only logs them.
 */
package com.huawei.dmq.impl;

import java.io.IOException;
import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZookeeperClient implements Watcher {
    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperClient.class);
    private static final int SESSION_TIME_OUT_MS = 6000;

    private static final int TEN = 10;
    private static final long THOUSAND_LONG = 1000L;

    private ZooKeeper zookeeper;

    /**
     * ZooKeeper connects in the background, so this method polls once a second, up to ten times. A
     * session that connects within about 10 s returns true; otherwise the result is false, but the
     * handle is kept and may still connect later.
     */
    boolean connectToZKServer(String zkServers) {
        try {
            zookeeper = new ZooKeeper(zkServers, SESSION_TIME_OUT_MS, this);
            int retryCnt = TEN;
            while (retryCnt > 0) {
                Thread.sleep(THOUSAND_LONG);
                if (isConnected()) {
                    LOG.info("Zookeeper connected.");
                    return true;
                }
                LOG.warn("Zookeeper is not connected.");
                retryCnt--;
            }
        } catch (IOException | InterruptedException e) {
            LOG.error("Create zk client failed.");
            return false;
        }
        return false;
    }

    /**
     * Returns null when the client is not connected, the path is missing or the read fails.
     * Otherwise it returns the child names and sets a watch, so the next child change under path
     * is delivered to process.
     */
    List<String> getChildren(String path) {
        if (exists(path)) {
            try {
                return zookeeper.getChildren(path, true);
            } catch (KeeperException | InterruptedException e) {
                LOG.error("Get children failed.", e);
            }
        } else {
            LOG.info("Zookeeper is not connected. state= {}", zookeeper == null ? null : zookeeper.getState());
        }
        return null;
    }

    /**
     * Clearing the field makes a second call a no-op and makes isConnected false afterwards. If
     * close is interrupted, the field stays set and the interrupt flag is restored.
     */
    void closeZk() {
        try {
            if (zookeeper == null) {
                return;
            }
            zookeeper.close();
            zookeeper = null;
            LOG.info("Close zookeeper successfully.");
        } catch (InterruptedException e) {
            LOG.error("Close zookeeper failed.", e);
            Thread.currentThread().interrupt();
        }
    }

    public void process(WatchedEvent event) {
        LOG.warn("event is {}", event);
    }

    private boolean isConnected() {
        // getState().isConnected() is true for both the normal and the read-only connected states.
        return zookeeper != null && zookeeper.getState().isConnected();
    }

    private boolean exists(String path) {
        if (isConnected()) {
            try {
                return zookeeper.exists(path, false) != null;
            } catch (KeeperException | InterruptedException e) {
                LOG.error("Zookeeper check path failed.", e);
            }
        }
        return false;
    }
}
