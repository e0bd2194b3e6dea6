/*
 * Resolves configuration for one environment from the database, keyed by configuration numbers.
 * Per-environment values come from t_mc_conf joined to t_mc_commonconf, matched on tmc.fid; global
 * defaults come from t_mc_commonconf alone. Two inner suppliers build on these lookups: one
 * assembles an MQConfig, and the other produces a Redis session connection string, either from a
 * linked Redis record or from templated parameters. Lookups that find nothing return a shared
 * empty EnvConfig, so callers read getValue() without checking for null.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.RedisService;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class EnvironmentConfigHelper {
    private static final Logger logger = LoggerBuilder.gotLogger(EnvironmentConfigHelper.class);
    /**
     * Environment id bound as the first SQL parameter in every per-environment query; the inner
     * suppliers read it through the enclosing instance.
     */
    private long envId;

    public EnvironmentConfigHelper(long envId) {
        this.envId = envId;
    }

    public String getRedisSessionConnection() {
        return getConnection(new RedisSessionSupplier());
    }

    public MQConfig getMQConnection() {
        return getConnection(new MQConnectionSupplier());
    }

    /**
     * Only invokes the supplier. Each public call creates a new supplier and runs fresh queries,
     * with nothing cached.
     */
    private <T> T getConnection(Supplier<T> supplier) {
        return supplier.get();
    }


    /**
     * Returns one entry per requested key: rows found replace the shared empty placeholder, and
     * keys with no row keep it. Duplicate keys make Collectors.toMap throw IllegalStateException
     * before any query runs.
     */
    public Map<String, EnvConfig> getConfigs(String[] keys) {
        String sql = "select tmc.fvalue as value, tmc.fconfproperty as id, tmc2.fnumber as number  from t_mc_conf tmc " +
                " left join t_mc_commonconf tmc2 on tmc2.FID = tmc.fconfproperty " +
                " where tmc.fid = ? and tmc2.fnumber in (" + join(keys) + ");";
        Map<String, EnvConfig> res = Arrays.stream(keys).collect(Collectors.toMap(k -> k, k -> EnvConfig.getEmpty()));
        // Parameters line up with the placeholders: envId for tmc.fid, then each key in order. For
        // example, keys {a,b} give [envId, a, b] for "in (?,?)".
        Object[] params = new Object[keys.length + 1];
        params[0] = envId;
        System.arraycopy(keys, 0, params, 1, keys.length);
        return DB.query(DBRoute.base, sql, params, rs -> {
            while (rs.next()) {
                // If several rows share a number, the last one read wins.
                res.put(rs.getString("number"),
                        new EnvConfig(rs.getLong("id"), rs.getString("number"), rs.getString("value")));
            }
            return res;
        });
    }

    /**
     * Returns the first matching row only, or the shared empty EnvConfig when there is none.
     */
    public EnvConfig getConfig(String key) {
        String sql = "select tmc.fvalue as value, tmc.fconfproperty as id, tmc2.fnumber as number from t_mc_conf tmc " +
                " left join t_mc_commonconf tmc2 on tmc2.FID = tmc.fconfproperty " +
                " where tmc.fid = ? and tmc2.fnumber = ?;";
        return DB.query(DBRoute.base, sql, new Object[]{envId, key}, rs -> {
            if (rs.next()) {
                return new EnvConfig(rs.getLong("id"), rs.getString("number"), rs.getString("value"));
            }
            return EnvConfig.getEmpty();
        });
    }

    /**
     * Global lookup with no environment filter. Unlike getConfigs, it also records the encrypted
     * flag and the parent id, but it does not decode any values.
     */
    public Map<String, EnvConfig> getCommonConfig(String[] keys) {
        String sql = "SELECT FID, FNUMBER, FVALUE, FPARENT,FISENCRYPT " +
                "FROM T_MC_COMMONCONF WHERE FNUMBER IN (" + join(keys) + ");";
        Map<String, EnvConfig> res = Arrays.stream(keys).collect(Collectors.toMap(k -> k, k -> EnvConfig.getEmpty()));
        // The keys themselves form the parameter array, one per placeholder produced by join.
        return DB.query(DBRoute.base, sql, (Object[]) keys, rs -> {
            while (rs.next()) {
                EnvConfig config = new EnvConfig(rs.getLong("FID"), rs.getString("FNUMBER"), rs.getString("FVALUE"));
                config.setEncrypted(rs.getBoolean("FISENCRYPT"));
                config.setPid(rs.getString("FPARENT"));
                res.put(rs.getString("FNUMBER"), config);
            }
            return res;
        });
    }

    // 为每个键生成一个参数占位符
    private String join(String[] keys) {
        return Arrays.stream(keys).map(k -> "?").collect(Collectors.joining(","));
    }

    /**
     * Inner non-static class, so it can call the enclosing getConfig and getConfigs for this
     * environment.
     */
    private class MQConnectionSupplier implements Supplier<MQConfig> {

        /**
         * Key whose value, when present, holds the whole MQ setup as properties text and takes
         * priority over the individual keys.
         */
        public static final String MQ_SERVER = "mq.server";
        public static final String MQ_SERVER_TYPE = "mq.server.type";
        public static final String MQ_SERVER_VHOST = "mq.server.vhost";
        public static final String MQ_SERVER_IP = "mq.server.ip";
        public static final String MQ_SERVER_PORT = "mq.server.port";
        public static final String MQ_SERVER_USER = "mq.server.user";
        public static final String MQ_SERVER_PSD = "mq.server.password";
        /**
         * Individual keys, queried only when the combined mq.server value is empty.
         */
        public final String[] MQ_SERVER_KEYS = new String[]{
                MQ_SERVER_TYPE, MQ_SERVER_VHOST, MQ_SERVER_IP, MQ_SERVER_PORT, MQ_SERVER_USER, MQ_SERVER_PSD
        };

        @Override
        public MQConfig get() {

            EnvConfig config = getConfig(MQ_SERVER);
            // A non-empty combined value is parsed as java.util.Properties text, for example lines
            // such as mq.server.port=5672. The individual keys are then not read at all.
            if (StringUtils.isNotEmpty(config.getValue())) {
                Properties prop = new Properties();
                try {
                    prop.load(new StringReader(config.getValue()));
                    return translate(prop);
                } catch (IOException e) {
                    // A read failure returns the shared empty MQConfig instead of falling back to
                    // the individual keys.
                    logger.error("load mq config error.", e);
                    return MQConfig.getEmpty();
                }
            }

            Map<String, EnvConfig> configs = getConfigs(MQ_SERVER_KEYS);
            return merge(new MQConfig(), configs);
        }

        private MQConfig merge(MQConfig mqConfig, Map<String, EnvConfig> configs) {
            // The type keeps its rabbitmq default unless one is configured.
            String type = get(configs, MQ_SERVER_TYPE);
            if (type != null) {
                mqConfig.setType(type);
            }
            mqConfig.setVhost(get(configs, MQ_SERVER_VHOST));
            mqConfig.setIp(get(configs, MQ_SERVER_IP));
            String portVal = get(configs, MQ_SERVER_PORT);
            // A missing port defaults to 15672; a non-numeric value throws NumberFormatException.
            int port = portVal == null ? 15672 : Integer.parseInt(portVal);
            mqConfig.setPort(port);
            mqConfig.setUser(get(configs, MQ_SERVER_USER));
            String psd = get(configs, MQ_SERVER_PSD);
            // Only values recognized as encrypted are decoded; plain passwords pass through
            // unchanged.
            if (psd != null && Encrypters.isEncrypted(psd)) {
                psd = Encrypters.decode(psd);
            }

            mqConfig.setPsd(psd);
            return mqConfig;
        }

        /**
         * Turns both a missing key and a row with a null value into null, so merge can apply its
         * defaults.
         */
        private String get(Map<String, EnvConfig> configs, String key) {
            EnvConfig envConfig = configs.get(key);
            if (envConfig != null && envConfig.getValue() != null) {
                return envConfig.getValue();
            }
            return null;
        }

        private MQConfig translate(Properties prop) {
            MQConfig mqConfig = new MQConfig();
            String type = prop.getProperty(MQ_SERVER_TYPE);
            if (type != null) {
                mqConfig.setType(type);
            }
            mqConfig.setIp(prop.getProperty(MQ_SERVER_IP));
            // Applies the same 15672 default as merge, through getProperty's fallback.
            mqConfig.setPort(Integer.parseInt(prop.getProperty(MQ_SERVER_PORT, "15672")));
            mqConfig.setUser(prop.getProperty(MQ_SERVER_USER));
            String psd = prop.getProperty(MQ_SERVER_PSD);
            if (psd != null && Encrypters.isEncrypted(psd)) {
                psd = Encrypters.decode(psd);
            }
            mqConfig.setPsd(psd);
            mqConfig.setVhost(prop.getProperty(MQ_SERVER_VHOST));
            return mqConfig;

        }
    }

    private class RedisSessionSupplier implements Supplier<String> {

        public static final String REDIS_SESSION = "redis.serversForSession";
        public static final String REDIS_SESSION_IP_PORT = "redis.serversForSession.ip_port";
        public static final String REDIS_MODE = "redis.mode";
        public final String[] REDIS_SESSION_KEYS = new String[]{REDIS_SESSION, REDIS_SESSION_IP_PORT, REDIS_MODE};

        @Override
        public String get() {
            // A linked Redis record takes precedence, and an id of 0 means no link.
            long sessionId = getRedisSessionId();
            return sessionId == 0 ? getConnectionFromParams() : getConnection(sessionId);
        }

        public String getConnectionFromParams() {
            Map<String, EnvConfig> configs = getConfigs(REDIS_SESSION_KEYS);
            EnvConfig session = configs.get(REDIS_SESSION);
            // An environment-level full session string is returned as is, without any template
            // substitution.
            if (StringUtils.isNotEmpty(session.getValue())) return session.getValue();

            // Otherwise the global session value serves as a template whose placeholders are
            // filled with the address and mode, with environment values winning over global ones.
            Map<String, EnvConfig> commonConfig = getCommonConfig(REDIS_SESSION_KEYS);
            EnvConfig commonSession = commonConfig.get(REDIS_SESSION);
            EnvConfig urlConfig = configs.get(REDIS_SESSION_IP_PORT);
            EnvConfig modeConfig = configs.get(REDIS_MODE);
            EnvConfig commonUrlConfig = commonConfig.get(REDIS_SESSION_IP_PORT);
            EnvConfig commonModeConfig = commonConfig.get(REDIS_MODE);

            String mode = StringUtils.isEmpty(modeConfig.getValue()) ? commonModeConfig.getValue() : modeConfig.getValue();
            if (StringUtils.isEmpty(mode)) {
                // When no mode is configured at either level, "redis" is used.
                mode = "redis";
            }
            String url = StringUtils.isEmpty(urlConfig.getValue()) ? commonUrlConfig.getValue() : urlConfig.getValue();
            // Example: the template "{{redis.mode}}:{{redis.serversForSession.ip_port}}", an
            // environment ip_port of "host:6379" and no mode anywhere give "redis:host:6379". An
            // empty global template gives an empty string, whatever the other values are.
            return StringUtils.isEmpty(commonSession.getValue()) ?

                    StringUtils.getEmpty() :
                    commonSession.getValue()
                            .replace("{{" + REDIS_SESSION_IP_PORT + "}}", url)
                            .replace("{{" + REDIS_MODE + "}}", mode);
        }

        /**
         * Looks up the Redis record by id and passes it to RedisConnectionComposer, which builds
         * the string.
         */
        public String getConnection(long id) {
            return RedisConnectionComposer.getConnection(
                    RedisService.queryOne(id)
            );
        }

        public long getRedisSessionId() {
            String sql = "select fredissession from t_mc_environment where fid = ?;";
            return DB.query(DBRoute.base, sql, new Object[]{envId}, rs -> {
                if (rs.next()) {
                    // JDBC getLong returns 0 for SQL NULL, so an unset column selects the
                    // parameter path, just as a missing environment row does.
                    return rs.getLong("fredissession");
                }
                return 0L;
            });
        }
    }

    /**
     * Holder for MQ connection settings. The port is 0 until set, and the type starts as rabbitmq.
     */
    public static class MQConfig {
        public static final String RABBIT_MQ = "rabbitmq";
        /**
         * Single instance returned by getEmpty, with null strings, port 0 and type rabbitmq. Its
         * setters change this one shared object.
         */
        private static MQConfig EMPTY = new MQConfig();
        private String type = RABBIT_MQ;
        private String user;
        private String ip;
        private int port;
        private String vhost;

        private String psd;

        public static MQConfig getEmpty() {
            return EMPTY;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getVhost() {
            return vhost;
        }

        public void setVhost(String vhost) {
            this.vhost = vhost;
        }

        public String getPsd() {
            return psd;
        }

        public void setPsd(String psd) {
            this.psd = psd;
        }
    }

    /**
     * One configuration row: id, number (as key) and value, plus the parent id and encrypted flag
     * for global rows.
     */
    static class EnvConfig {
        private long id;
        private String key;
        private String value;
        private String pid;
        private boolean isEncrypted;
        /**
         * Shared placeholder with id 0 and a null key and value, used for every key that has no
         * row.
         */
        private static EnvConfig EMPTY = new EnvConfig();

        public static EnvConfig getEmpty() {
            return EMPTY;
        }

        private EnvConfig() {
        }

        public EnvConfig(long id, String key, String value) {
            this.id = id;
            this.key = key;
            this.value = value;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getPid() {
            return pid;
        }

        public boolean isEncrypted() {
            return isEncrypted;
        }

        public void setEncrypted(boolean encrypted) {
            isEncrypted = encrypted;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public long getId() {
            return id;
        }

        public void setValue(String value) {
            this.value = value;
        }

    }

}
