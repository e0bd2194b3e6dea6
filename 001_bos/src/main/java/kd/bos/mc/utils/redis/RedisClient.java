/*
 * Turns a mode-prefixed connection string into a standalone, cluster or sentinel Jedis client;
 * test pings the server and close releases the client. The constructor strips the mode prefix and
 * splits the host list from the trailing part at the first slash. Any password is passed through
 * Encrypters.decode before the client config is built.
 */
package kd.bos.mc.utils.redis;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.util.StringUtils;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisSentineled;
import redis.clients.jedis.UnifiedJedis;

/**
 * Redis 连接测试客户端
 * 连接串见 RedisConnectionComposer，不带模式前缀时按 redis 单机处理
 */
public class RedisClient implements AutoCloseable {

    private final UnifiedJedis jedis;

    public RedisClient(String connection) {
        if (StringUtils.isEmpty(connection)) {
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.ERROR_CONNECT), "Redis连接配置为空"));
        }
        // Without a recognised prefix the whole string is read as a standalone address, e.g.
        // h:6379/p gives host h:6379 and password p.
        String mode = "redis";
        String conn = connection.trim();
        for (String prefix : new String[]{"redis", "cluster", "sentinel"}) {
            if (conn.startsWith(prefix + ":")) {
                mode = prefix;
                conn = conn.substring(prefix.length() + 1);
                break;
            }
        }
        int index = conn.indexOf('/');
        String hosts = index < 0 ? conn : conn.substring(0, index);
        String rest = index < 0 ? "" : conn.substring(index + 1);
        String password = rest;
        String masterName = null;
        // sentinel 模式的参数：?mastername=xx&password=xx
        if (rest.startsWith("?")) {
            // In query form the password starts as null and is set only by a password= pair;
            // unknown keys are ignored, e.g. /?mastername=m1&password=p gives master m1 and
            // password p.
            password = null;
            for (String pair : rest.substring(1).split("&")) {
                String[] kv = pair.split("=", 2);
                if ("password".equals(kv[0])) {
                    password = kv[1];
                } else if ("mastername".equals(kv[0])) {
                    masterName = kv[1];
                }
            }
        }
        JedisClientConfig config = DefaultJedisClientConfig.builder()
                .password(StringUtils.isEmpty(password) ? null : Encrypters.decode(password)).build();
        if ("cluster".equals(mode)) {
            jedis = new JedisCluster(toHostAndPorts(hosts), config);
        } else if ("sentinel".equals(mode)) {
            // The sentinel connections use a default config without the password; masterName stays
            // null when the query omits it.
            jedis = new JedisSentineled(masterName, config, toHostAndPorts(hosts), DefaultJedisClientConfig.builder().build());
        } else {
            jedis = new UnifiedJedis(HostAndPort.from(hosts), config);
        }
    }

    private static Set<HostAndPort> toHostAndPorts(String hosts) {
        // Comma-separated host:port entries are trimmed, and duplicates collapse in the set.
        return Arrays.stream(hosts.split(",")).map(String::trim).map(HostAndPort::from).collect(Collectors.toSet());
    }

    /**
     * 测试连接(认证并 PING)，失败时抛出异常
     */
    public void test() {
        jedis.ping();
    }

    @Override
    public void close() {
        jedis.close();
    }
}
