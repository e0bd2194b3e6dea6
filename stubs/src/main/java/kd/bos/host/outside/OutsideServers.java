// Host internal: starts the outside servers that MC's jobs talk to, on loopback, from the settings (outside.*):
// ZooKeeper (the real server of curator-test; MC's own cluster config seeded from outside.zk.seed.*), the SSH
// machine (SshMachine), the listener of the HTTP stand-ins (StandInServer) and the Elasticsearch stand-in
// (ElasticsearchServer). A server whose port setting is absent is not started.
package kd.bos.host.outside;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;

public final class OutsideServers {

    private static final String SEED = "outside.zk.seed.";
    private static TestingServer zooKeeper;
    private static SshMachine ssh;
    private static StandInServer http;
    private static ElasticsearchServer es;

    private OutsideServers() {
    }

    /**
     * 按设置启动；实际端口写回设置（端口 0 时取空闲端口）
     */
    public static synchronized void start(Properties settings) throws IOException {
        String zkPort = settings.getProperty("outside.zk.port");
        if (zkPort != null && zooKeeper == null) {
            File dir = dir(settings, "outside.zk.dir", "mc-zk").toFile();
            try {
                zooKeeper = new TestingServer(new InstanceSpec(dir, zkPort(zkPort), -1, -1,
                        settings.getProperty("outside.zk.dir") == null, -1, 2000, 200), true);
            } catch (Exception e) {
                throw new IOException("ZooKeeper: " + e.getMessage(), e);
            }
            settings.setProperty("outside.zk.port", String.valueOf(zooKeeper.getPort()));
        }
        String sshPort = settings.getProperty("outside.ssh.port");
        if (sshPort != null && ssh == null) {
            Path dir = dir(settings, "outside.ssh.dir", "mc-ssh");
            String keys = settings.getProperty("outside.ssh.authorizedKeys");
            ssh = new SshMachine(Integer.parseInt(sshPort), dir, settings.getProperty("outside.ssh.user"),
                    settings.getProperty("outside.ssh.password"),
                    keys == null ? dir.resolve("authorized_keys") : Paths.get(keys));
            settings.setProperty("outside.ssh.port", String.valueOf(ssh.getPort()));
            settings.setProperty("outside.ssh.dir", dir.toString());
        }
        String httpPort = settings.getProperty("outside.http.port");
        if (httpPort != null && http == null) {
            http = new StandInServer(Integer.parseInt(httpPort), dir(settings, "outside.http.dir", "mc-standins"));
            settings.setProperty("outside.http.port", String.valueOf(http.getPort()));
        }
        String esPort = settings.getProperty("outside.es.port");
        if (esPort != null && es == null) {
            es = new ElasticsearchServer(Integer.parseInt(esPort), settings.getProperty("outside.es.version"),
                    settings.getProperty("outside.es.user"), settings.getProperty("outside.es.password"));
            settings.setProperty("outside.es.port", String.valueOf(es.getPort()));
        }
    }

    /**
     * 给 MC 自身的 ZooKeeper（configUrl）种下其集群配置：设置 outside.zk.seed.<路径>=<值> 写到
     * <configUrl 根路径><clusterName>/<路径>，已有的节点不动（保留 MC 保存过的）
     */
    public static synchronized void seedOwnZooKeeper(Properties settings) throws IOException {
        String configUrl = settings.getProperty("configUrl");
        String cluster = settings.getProperty("clusterName");
        if (configUrl == null || cluster == null) {
            return;
        }
        CuratorFramework client = ZKFactory.getZKClient(configUrl);
        String base = ZKFactory.getZkRootPath(configUrl) + cluster + "/";
        try {
            for (String key : settings.stringPropertyNames()) {
                if (key.startsWith(SEED) && client.checkExists().forPath(base + key.substring(SEED.length())) == null) {
                    client.create().creatingParentsIfNeeded().forPath(base + key.substring(SEED.length()),
                            settings.getProperty(key).getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IOException("ZooKeeper " + configUrl + ": " + e.getMessage(), e);
        }
    }

    public static synchronized void stop() throws IOException {
        if (es != null) {
            es.stop();
            es = null;
        }
        if (http != null) {
            http.stop();
            http = null;
        }
        if (ssh != null) {
            ssh.stop();
            ssh = null;
        }
        if (zooKeeper != null) {
            zooKeeper.close();
            zooKeeper = null;
        }
    }

    public static String getZooKeeperAddress() {
        return zooKeeper == null ? null : "127.0.0.1:" + zooKeeper.getPort();
    }

    public static SshMachine getSsh() {
        return ssh;
    }

    public static StandInServer getHttp() {
        return http;
    }

    private static int zkPort(String port) {
        int p = Integer.parseInt(port);
        return p == 0 ? -1 : p;
    }

    private static Path dir(Properties settings, String key, String tempPrefix) throws IOException {
        String dir = settings.getProperty(key);
        Path path = dir == null ? Files.createTempDirectory(tempPrefix) : Paths.get(dir).toAbsolutePath();
        Files.createDirectories(path);
        return path;
    }
}
