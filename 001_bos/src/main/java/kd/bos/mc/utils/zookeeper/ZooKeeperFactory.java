package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * 集群 Zookeeper 客户端工厂
 * url 格式：host:port[,host:port][/rootPath][?user=xx&password=xx]
 */
public class ZooKeeperFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    private ZooKeeperFactory() {
    }

    /**
     * 获取已启动的客户端，同一 url 共用
     */
    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.compute(url, (u, client) -> {
            if (client != null && client.getState() != CuratorFrameworkState.STOPPED) {
                return client;
            }
            CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                    .connectString(parseAddress(u))
                    .retryPolicy(new ExponentialBackoffRetry(1000, 3));
            String user = getParam(u, "user");
            String password = getParam(u, "password");
            if (user != null && password != null) {
                builder.authorization("digest", (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            }
            CuratorFramework newClient = builder.build();
            newClient.start();
            return newClient;
        });
    }

    /**
     * @return 根路径，以 / 结尾，未配置时为 /
     */
    public static String parseRootPath(String url) {
        String path = removeQuery(url);
        int index = path.indexOf('/');
        String root = index < 0 ? "/" : path.substring(index);
        return root.endsWith("/") ? root : root + "/";
    }

    private static String parseAddress(String url) {
        String path = removeQuery(url);
        int index = path.indexOf('/');
        return index < 0 ? path : path.substring(0, index);
    }

    private static String removeQuery(String url) {
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    private static String getParam(String url, String name) {
        int index = url.indexOf('?');
        if (index < 0) {
            return null;
        }
        for (String pair : url.substring(index + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && name.equals(pair.substring(0, eq))) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
