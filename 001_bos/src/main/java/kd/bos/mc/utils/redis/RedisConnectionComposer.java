/*
 * Builds the connection string that RedisClient parses from a stored Redis configuration record.
 * The mode field chooses the sentinel, cluster or single-node form.
 */
package kd.bos.mc.utils.redis;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

/**
 * 由 Redis 配置(mc_redis_entity)生成连接串：
 * redis:ip:port[/密码]、cluster:ip:port,ip:port[/密码]、sentinel:ip:port,ip:port/?mastername=xx[&password=密码]
 */
public class RedisConnectionComposer {

    private RedisConnectionComposer() {
    }

    /**
     * 密码保持存储时的形式(可能为密文)
     */
    public static String getConnection(DynamicObject redis) {
        return getConnection(redis, false);
    }

    /**
     * @param decrypt 是否将加密的密码解密为明文
     */
    public static String getConnection(DynamicObject redis, boolean decrypt) {
        String password = redis.getString("password");
        // Decoding happens only when asked for and when the stored value is recognised as
        // encrypted; otherwise the stored text is used as is.
        if (decrypt && StringUtils.isNotEmpty(password) && Encrypters.isEncrypted(password)) {
            password = Encrypters.decode(password);
        }
        boolean hasPassword = StringUtils.isNotEmpty(password);
        String mode = redis.getString("mode");
        if ("sentinel".equals(mode)) {
            return "sentinel:" + redis.getString("sentinels") + "/?mastername=" + redis.getString("master")
                    + (hasPassword ? "&password=" + password : "");
        }
        // Any mode other than sentinel and cluster, null included, gives the single-node ip:port
        // form; e.g. cluster mode with urls h1:7000,h2:7000 and password p gives
        // cluster:h1:7000,h2:7000/p.
        String address = "cluster".equals(mode)
                ? "cluster:" + redis.getString("urls")
                : "redis:" + redis.getString("ip") + ":" + redis.getString("port");
        return hasPassword ? address + "/" + password : address;
    }
}
