/*
 * Stand-in for the broker cluster that the tool manages, which can't be had here. It starts the
 * real Apache ZooKeeper on localhost:2181 and three Apache Kafka 2.4.1 brokers (ids 1, 2, 3 on
 * localhost:9092, 9093, 9094, chroot /kafka, as config/ names them), with their data in a temporary
 * directory. Two things a managed cluster has and a plain Apache one lacks are set up first: the
 * three topic configs that the tool gives every topic, and ZooKeeper's SASL DIGEST-MD5 logins
 * (stubs/jaas.conf), which the tool's secure ZooKeeper ACLs need.
 * Run with -Djava.security.auth.login.config=stubs/jaas.conf; it runs until it is stopped.
 */
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import kafka.log.LogConfig$;
import kafka.server.KafkaServerStartable;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.apache.zookeeper.server.auth.SASLAuthenticationProvider;

public final class StandInCluster {
    private static final int ZOOKEEPER_PORT = 2181;
    private static final int FIRST_BROKER_PORT = 9092;
    private static final int BROKERS = 3;

    private static boolean started;

    private StandInCluster() {
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /**
     * Starts ZooKeeper and the brokers once per JVM.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        ConfigDef topicConfigs = LogConfig$.MODULE$.kafka$log$LogConfig$$configDef();
        topicConfigs.define("retention.commitoffset.enable", ConfigDef.Type.BOOLEAN, false,
                ConfigDef.Importance.LOW, "Whether committed offsets limit retention.");
        topicConfigs.define("limit.unconsumedoffset.enable", ConfigDef.Type.BOOLEAN, false,
                ConfigDef.Importance.LOW, "Whether unconsumed offsets are limited.");
        topicConfigs.define("retention.commitoffset.ms", ConfigDef.Type.LONG, Long.MAX_VALUE,
                ConfigDef.Importance.LOW, "How long committed offsets are kept.");

        File dir = Files.createTempDirectory("stand-in-cluster").toFile();
        System.setProperty("zookeeper.authProvider.1", SASLAuthenticationProvider.class.getName());
        File zkDir = new File(dir, "zookeeper");
        ServerCnxnFactory.createFactory(ZOOKEEPER_PORT, BROKERS * 20)
                .startup(new ZooKeeperServer(zkDir, zkDir, ZooKeeperServer.DEFAULT_TICK_TIME));

        for (int id = 1; id <= BROKERS; id++) {
            Properties broker = new Properties();
            broker.put("broker.id", String.valueOf(id));
            broker.put("listeners", "PLAINTEXT://localhost:" + (FIRST_BROKER_PORT + id - 1));
            broker.put("log.dirs", new File(dir, "broker-" + id).getPath());
            broker.put("zookeeper.connect", "localhost:" + ZOOKEEPER_PORT + "/kafka");
            broker.put("offsets.topic.replication.factor", "1");
            KafkaServerStartable.fromProps(broker).startup();
        }
        started = true;
    }
}
