// Stand-in for the Cosmic host's ZKFactory: Curator clients to the ZooKeeper of a url "host:port[,host:port]/root/path?user=u&password=p".
package kd.bos.zk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    /** 同一 url 共用一个已启动的客户端 */
    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.computeIfAbsent(url, u -> {
            CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                    .connectString(getZkAddress(u))
                    .retryPolicy(new ExponentialBackoffRetry(1000, 3));
            String user = param(u, "user");
            String password = param(u, "password");
            if (user != null && password != null) {
                builder.authorization("digest", (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            }
            CuratorFramework client = builder.build();
            client.start();
            return client;
        });
    }

    public static String getZkAddress(String url) {
        String s = stripQuery(url);
        int slash = s.indexOf('/');
        return slash < 0 ? s : s.substring(0, slash);
    }

    /** 根路径，以 "/" 结尾 */
    public static String getZkRootPath(String url) {
        String s = stripQuery(url);
        int slash = s.indexOf('/');
        String root = slash < 0 ? "/" : s.substring(slash);
        return root.endsWith("/") ? root : root + "/";
    }

    private static String stripQuery(String url) {
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    private static String param(String url, String name) {
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
