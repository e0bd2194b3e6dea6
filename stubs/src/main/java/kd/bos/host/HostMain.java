// Host internal: the start. Reads one settings file (arg 1, else host.properties in the working folder or its parent),
// makes every entry a system property, opens the database, starts MQ consumers, the form routes and the web front.
package kd.bos.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

import ch.qos.logback.classic.Level;

import kd.bos.host.data.HostDatabase;
import kd.bos.host.form.FormRoutes;
import kd.bos.host.outside.OutsideServers;
import kd.bos.host.web.HostServer;
import kd.bos.mq.MQFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HostMain {

    private static final String DEFAULT_SETTINGS = "host.properties";
    private static final String[] DIR_SETTINGS = {"host.dataDir", "host.tempfile.dir", "host.attachment.dir", "logPath",
            "outside.zk.dir", "outside.ssh.dir", "outside.ssh.authorizedKeys", "outside.http.dir"};
    private static HostServer server;

    private HostMain() {
    }

    public static void main(String[] args) throws IOException {
        // 启动时日志级别为 INFO
        Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        if (root instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) root).setLevel(Level.INFO);
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.zookeeper")).setLevel(Level.WARN);
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger("org.apache.sshd")).setLevel(Level.WARN);
        }
        Path file = args.length > 0 ? Paths.get(args[0]) : defaultSettings();
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        // 目录类设置相对于设置文件所在目录
        Path base = file.toAbsolutePath().getParent();
        for (String key : DIR_SETTINGS) {
            String dir = settings.getProperty(key);
            if (dir != null) {
                settings.setProperty(key, base.resolve(dir).normalize().toString());
            }
        }
        HostServer s = start(settings);
        System.out.println("MC host listening on " + s.getUrl() + " (settings: " + file.toAbsolutePath().normalize() + ")");
        System.out.println("ZooKeeper " + OutsideServers.getZooKeeperAddress() + ", SSH machine 127.0.0.1:"
                + settings.getProperty("outside.ssh.port") + ", HTTP stand-ins 127.0.0.1:" + settings.getProperty("outside.http.port"));
    }

    /**
     * 按设置启动；未设 host.port（或为 0）时取空闲端口，未设 host.jdbcUrl / host.dataDir 时用内存数据库
     */
    public static synchronized HostServer start(Properties settings) throws IOException {
        if (server != null) {
            throw new IllegalStateException("host already started on " + server.getUrl());
        }
        OutsideServers.start(settings);
        if (settings.getProperty("configUrl") == null && OutsideServers.getZooKeeperAddress() != null) {
            settings.setProperty("configUrl", OutsideServers.getZooKeeperAddress() + "/mc");
        }
        for (String key : settings.stringPropertyNames()) {
            System.setProperty(key, settings.getProperty(key));
        }
        OutsideServers.seedOwnZooKeeper(settings);
        HostServer s = new HostServer(Integer.parseInt(settings.getProperty("host.port", "0")));
        if (settings.getProperty("domain.contextUrl") == null) {
            System.setProperty("domain.contextUrl", s.getUrl());
        }
        HostDatabase.init(jdbcUrl(settings));
        // 平台安装目录(工作目录的上级)下的建库脚本目录 db/ierp，MC 建库时读取
        Files.createDirectories(Paths.get("").toAbsolutePath().resolveSibling("db").resolve("ierp"));
        MQFactory.get();
        FormRoutes.register(s);
        s.start();
        server = s;
        return s;
    }

    public static synchronized void stop() throws IOException {
        if (server != null) {
            server.stop();
            server = null;
        }
        OutsideServers.stop();
    }

    private static String jdbcUrl(Properties settings) {
        String url = settings.getProperty("host.jdbcUrl");
        if (url != null) {
            return url;
        }
        String dataDir = settings.getProperty("host.dataDir");
        if (dataDir != null) {
            return "jdbc:h2:file:" + Paths.get(dataDir, "mc").toAbsolutePath();
        }
        return "jdbc:h2:mem:mc-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";
    }

    private static Path defaultSettings() {
        Path here = Paths.get(DEFAULT_SETTINGS);
        Path parent = Paths.get("..", DEFAULT_SETTINGS);
        return Files.exists(here) || !Files.exists(parent) ? here : parent;
    }
}
