/*
 * Rebuilds the T_MC_REDIS and T_MC_REDIS_L tables from the redis settings stored in T_MC_CONF for
 * every enabled environment, and points each environment's algo, cache and session columns at the
 * new rows. afterExecuteSqlWithResult first collects the enabled environment numbers, then reads
 * their redis property rows into a per-environment map. classify drops one of a url/ip_port pair
 * for the same kind of redis, and each remaining value is parsed by mode into host, port, url
 * list, sentinels, master and a trailing part. The deletes, inserts and updates run inside one new
 * transaction that is marked for rollback on any failed statement or exception. isValueLegal is
 * the shared address check used both when choosing between a url and an ip_port and before
 * inserting.
 */
package kd.bos.mc.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class UpdateRedisPlugin implements IUpgradeService {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpdateRedisPlugin.class);
    /**
     * Property numbers matched by the query's IN list, which compares them in upper case, and by
     * the switch that names each redis row.
     */
    private static final String REDIS_ALGO_URL = "algo.storage.redis.url";
    private static final String REDIS_CACHE = "redis.serversForCache";
    private static final String REDIS_SESSION = "redis.serversForSession";
    private static final String REDIS_ALGO_IP_PORT = "algo.storage.redis.ip_port";
    private static final String REDIS_CACHE_IP_PORT = "redis.serversForCache.ip_port";
    /**
     * Evaluates to "redis.serversForSession.ip_port".
     */
    private static final String REDIS_SESSION_IP_PORT = REDIS_SESSION + ".ip_port";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult ur = new UpgradeResult();
        // SQL
        String sqlRedis = "SELECT TME.FNUMBER AS FNUMBER,TMC.FNUMBER AS FKEY,TMC2.FVALUE AS FVALUE " +
                " FROM T_MC_ENVIRONMENT TME ,T_MC_COMMONCONF TMC ,T_MC_CONF TMC2 " +
                "WHERE TMC2.FID = TME.FID AND TMC2.FCONFPROPERTY = TMC.FID " +
                "AND UPPER(TMC.FNUMBER) IN ('ALGO.STORAGE.REDIS.URL','REDIS.SERVERSFORCACHE','"
                + "REDIS.SERVERSFORSESSION','ALGO.STORAGE.REDIS.IP_PORT','"
                + "REDIS.SERVERSFORCACHE.IP_PORT','REDIS.SERVERSFORSESSION.IP_PORT') AND TME.FENABLE = '1' " +
                "ORDER BY FNUMBER";
        String sqlEnv = "SELECT DISTINCT FNUMBER FROM T_MC_ENVIRONMENT WHERE FENABLE = '1'";
        String sqlDel = "DELETE FROM T_MC_REDIS";
        String sqlDel_l = "DELETE FROM T_MC_REDIS_L";
        // 存放环境及对应的redis
        Map<String, HashMap<String, String>> env_redis = new HashMap<>();
        try (DataSet envs = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sqlEnv)) {
            while (envs.hasNext()) {
                Row env = envs.next();
                String envNum = env.getString("FNUMBER");
                env_redis.put(envNum, new HashMap<>());
            }
        }
        // 删除与重建在同一事务中，失败时回滚
        TXHandle tx = TX.requiresNew();
        try (DataSet redis = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sqlRedis)) {
            // Old rows are removed only after the transaction has started, so a rollback restores
            // them.
            DB.execute(DBRoute.base, sqlDel);
            DB.execute(DBRoute.base, sqlDel_l);
            while (redis.hasNext()) {
                Row row = redis.next();
                String envNum = row.getString("FNUMBER");
                String key = row.getString("FKEY");
                // Semicolon separators become commas so that isValueLegal can split address lists
                // on ','; a repeated key for the same environment keeps the last row read.
                String value = StringUtils.replace(row.getString("FVALUE"), ";", ",");
                HashMap<String, String> map = env_redis.get(envNum);
                map.put(key, value);
                env_redis.put(envNum, map);
            }
            // 同一类redis同时配置了url和ip_port时只保留其中一个
            for (Map.Entry<String, HashMap<String, String>> entry : env_redis.entrySet()) {
                String envNum = entry.getKey();
                HashMap<String, String> map = entry.getValue();
                classify(env_redis, envNum, map, REDIS_ALGO_IP_PORT, REDIS_ALGO_URL, REDIS_ALGO_URL, REDIS_ALGO_IP_PORT);
                classify(env_redis, envNum, map, REDIS_CACHE, REDIS_CACHE_IP_PORT, REDIS_CACHE, REDIS_CACHE_IP_PORT);
                classify(env_redis, envNum, map, REDIS_SESSION, REDIS_SESSION_IP_PORT, REDIS_SESSION, REDIS_SESSION_IP_PORT);
            }
            for (Map.Entry<String, HashMap<String, String>> entry : env_redis.entrySet()) {
                String envNumber = entry.getKey();
                StringBuilder redisSelect = new StringBuilder();
                for (Map.Entry<String, String> valueEntry : entry.getValue().entrySet()) {
                    // id 两个语言要一样
                    long redisId = DB.genLongId("T_MC_REDIS");
                    String pkId_CN = DB.genStringId("T_MC_REDIS");
                    char end = pkId_CN.charAt(pkId_CN.length() - 1);
                    // The zh_TW id is the zh_CN id with its last character moved up by one, so an
                    // id ending in 'A' gives one ending in 'B'.
                    char _end = (char) (end + 1);
                    String pkId_TW = StringUtils.removeEnd(pkId_CN, String.valueOf(end)) + _end;
                    // java中的转义字符
                    pkId_CN = StringUtils.replace(pkId_CN, "\\", "\\\\");
                    pkId_TW = StringUtils.replace(pkId_TW, "\\", "\\\\");
                    String redisName_CN;
                    String redisName_TW;
                    String key = valueEntry.getKey();
                    String value = StringUtils.replace(valueEntry.getValue(), ";", ",");
                    String mode;
                    String ip = "";
                    int port = 0;
                    String urls = "";
                    String sentinels = "";
                    String master = "";
                    String dwp = "";
                    String deployInfo = "";
                    if (StringUtils.startsWith(value, "redis")) {
                        mode = "redis";
                        value = StringUtils.removeStart(value, "redis:");
                    } else if (StringUtils.startsWith(value, "cluster")) {
                        mode = "cluster";
                        value = StringUtils.removeStart(value, "cluster:");
                    } else if (StringUtils.startsWith(value, "sentinel")) {
                        mode = "sentinel";
                        // A sentinel entry without a mastername gets no row, and its environment
                        // column is left unset.
                        if (!value.contains("mastername")) {
                            continue;
                        }
                        value = StringUtils.removeStart(value, "sentinel:");
                    } else {
                        mode = "redis";
                    }
                    String url;
                    if (value.contains("/")) {
                        url = value.substring(0, value.indexOf("/"));
                    } else {
                        url = value;
                    }
                    // 判断redis地址合法性,非法则跳过
                    if (!isValueLegal(value)) {
                        continue;
                    }
                    // 根据mode确定其他字段
                    if ("redis".equals(mode)) {
                        String[] temp = url.split(":");
                        //ip:port[/dbindex]
                        ip = temp[0];
                        port = Integer.parseInt(temp[1]);
                        if (value.contains("/")) {
                            dwp = value.substring(value.indexOf("/") + 1);
                        }
                        deployInfo = mode + ":" + url;
                    } else if ("cluster".equals(mode)) {
                        //urlstring[/?parameter1=&parameter2=&...]
                        urls = url;
                        if (value.contains("/")) {
                            // dwp receives everything after the first '/', including any leading
                            // '?'. For "a:1,b:2/?x=1", urls is "a:1,b:2" and dwp is "?x=1".
                            dwp = value.substring(value.indexOf("/") + 1);
                        }
                        deployInfo = mode + ":" + urls;
                    } else if ("sentinel".equals(mode)) {
                        //url={ipport,ipport...}[/?parameter1=&parameter2=&...]
                        sentinels = url;
                        if (value.contains("/")) {
                            // For "h1:26379,h2:26379/?mastername=m1&password=x", sentinels is
                            // "h1:26379,h2:26379", master is "m1" and dwp is "x". Any other
                            // parameter names are ignored.
                            String params = value.substring(value.indexOf("/?") + 2);
                            String[] param = params.split("&");
                            for (String _param : param) {
                                String _key = _param.split("=")[0];
                                // A parameter with no text after '=' leaves a one-element array,
                                // and the resulting exception is caught below, which rolls back
                                // the whole sync.
                                String _value = _param.split("=")[1];
                                if ("password".equals(_key)) {
                                    dwp = _value;
                                } else if ("mastername".equals(_key)) {
                                    master = _value;
                                }
                            }
                        }
                        deployInfo = mode + ":" + sentinels + "/?mastername=" + master;
                    }
                    // 确定redisName
                    String type;
                    switch (key) {
                        case REDIS_ALGO_URL:
                        case REDIS_ALGO_IP_PORT:
                            type = "redis algo";
                            break;
                        case REDIS_CACHE:
                        case REDIS_CACHE_IP_PORT:
                            type = "redis cache";
                            break;
                        case REDIS_SESSION:
                        case REDIS_SESSION_IP_PORT:
                            type = "redis session";
                            break;
                        default:
                            type = "redis";
                            break;
                    }
                    String sqlNewRedis = "INSERT INTO T_MC_REDIS (FID,FMODE,FURLS,FIP,FPORT,FPASSWORD,FVERSION,FMASTER,FSENTINELS,FDEPLOYINFO) " +
                            "VALUES (?,?,?,?,?,?,?,?,?,?)";
                    String sqlNewRedis_L = "INSERT INTO T_MC_REDIS_L (FPKID,FID,FLOCALEID,FNAME) " +
                            "VALUES (?,?,?,?)";
                    String sqlUpdateAlgo = "UPDATE T_MC_ENVIRONMENT SET FREDISALGO = ? " +
                            "WHERE FNUMBER = ?";
                    String sqlUpdateCache = "UPDATE T_MC_ENVIRONMENT SET FREDISCACHE = ? " +
                            "WHERE FNUMBER = ?";
                    String sqlUpdateSession = "UPDATE T_MC_ENVIRONMENT SET FREDISSESSION = ? " +
                            "WHERE FNUMBER = ?";
                    // FPORT stays 0 for cluster and sentinel rows, and FVERSION is always an empty
                    // string.
                    Object[] redisParams = {redisId, mode, urls, ip, port, dwp, "", master, sentinels, deployInfo};
                    boolean newRedis = DB.execute(DBRoute.base, sqlNewRedis, redisParams);
                    redisName_CN = envNumber + "的" + type;
                    redisName_TW = envNumber + "的" + type;
                    Object[] redisParams_l = {pkId_CN, redisId, "zh_CN", redisName_CN};
                    boolean newRedis_l = DB.execute(DBRoute.base, sqlNewRedis_L, redisParams_l);
                    // The same parameter array is reused for the zh_TW row. Only the pkid, the
                    // locale and the name change, so both language rows share redisId.
                    redisParams_l[0] = pkId_TW;
                    redisParams_l[3] = redisName_TW;
                    redisParams_l[2] = "zh_TW";
                    boolean newRedis_L = DB.execute(DBRoute.base, sqlNewRedis_L, redisParams_l);
                    // Each environment column receives the id of the last row of that kind
                    // inserted for the environment.
                    Object[] envParams = {redisId, envNumber};
                    // 求环境对应的redisSelect
                    boolean updateEnv;
                    if ("redis algo".equals(type)) {
                        updateEnv = DB.execute(DBRoute.base, sqlUpdateAlgo, envParams);
                        redisSelect.append("redis algo:").append(redisName_CN).append(";");
                    } else if ("redis cache".equals(type)) {
                        updateEnv = DB.execute(DBRoute.base, sqlUpdateCache, envParams);
                        redisSelect.append("redis缓存:").append(redisName_CN).append(";");
                    } else if ("redis session".equals(type)) {
                        updateEnv = DB.execute(DBRoute.base, sqlUpdateSession, envParams);
                        redisSelect.append("redis session:").append(redisName_CN).append(";");
                    } else {
                        updateEnv = false;
                    }
                    // Any statement reporting false aborts the sync immediately, so environments
                    // not yet visited are never processed.
                    if (!newRedis || !newRedis_l || !newRedis_L || !updateEnv) {
                        tx.markRollback();
                        ur.setLog("同步Redis信息失败");
                        ur.setSuccess(false);
                        return ur;
                    }
                }
                // 更新环境对应的redisSelect
                String sqlRedisSelect = "UPDATE T_MC_ENVIRONMENT SET FREDISSELECT = ? " +
                        "WHERE FNUMBER = ?";
                // Only the trailing ';' is removed, for example "redis algo:E1的redis
                // algo;redis缓存:E1的redis cache".
                String _redisSelect = StringUtils.removeEnd(redisSelect.toString(), ";");
                Object[] envParams = {_redisSelect, envNumber};
                if (!DB.execute(DBRoute.base, sqlRedisSelect, envParams)) {
                    tx.markRollback();
                    ur.setLog("同步Redis信息失败");
                    ur.setSuccess(false);
                    return ur;
                }
            }
        } catch (Exception ex) {
            // Catches parsing failures as well as database errors, so any malformed value undoes
            // every delete and insert.
            tx.markRollback();
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            ur.setLog("同步Redis信息失败：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            ur.setSuccess(false);
            return ur;
        } finally {
            // The transaction is closed on every path, after any rollback mark set above.
            tx.close();
        }
        ur.setLog("同步Redis信息成功");
        ur.setSuccess(true);
        return ur;
    }

    /**
     * Acts only when both keys exist for one environment. It keeps the url entry if its value
     * passes isValueLegal and otherwise drops it. The map is changed in place, so the put back
     * into env_redis replaces the entry with the same object.
     */
    private void classify(Map<String, HashMap<String, String>> env_redis, String envNum, HashMap<String, String> map, String redisAlgoIpPort, String redisAlgoUrl, String redisAlgoUrl2, String redisAlgoIpPort2) {
        if (map.containsKey(redisAlgoIpPort) && map.containsKey(redisAlgoUrl)) {
            if (isValueLegal(map.get(redisAlgoUrl2))) {
                map.remove(redisAlgoIpPort2);
                env_redis.put(envNum, map);
            } else {
                map.remove(redisAlgoUrl2);
                env_redis.put(envNum, map);
            }
        }
    }

    /**
     * Accepts a value only if each comma-separated address has at least two ':' parts and the
     * second is an integer from 0 to 65535. For example, "redis:h:6379/0" passes, while "h" or
     * "h:70000" fails. Parts after the second ':' are not checked.
     */
    private static boolean isValueLegal(String value) {
        String url = value.split("/")[0];//舍去可能存在的dbindex或者参数
        url = StringUtils.removeStart(url, "redis:");
        url = StringUtils.removeStart(url, "cluster:");
        url = StringUtils.removeStart(url, "sentinel:");
        String[] urls = url.split(",");
        for (String _url : urls) {
            String[] ipPort = _url.split(":");
            if (ipPort.length < 2) {
                return false;
            }
            try {
                int port = Integer.parseInt(ipPort[1]);
                if (port < 0 || port > 65535) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
