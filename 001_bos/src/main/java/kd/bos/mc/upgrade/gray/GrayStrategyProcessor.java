/*
 * Keeps gray-release user rules for one environment. Each change is written to the database in a
 * new transaction, and removals and all-user additions also delete the matching rules on the
 * remote microservice for each data center. getGrayStrategy reloads every database row into a map
 * keyed by sorted appId:appGroup, then data center, then users, and serializes it to JSON.
 * deployGrayStrategy writes that JSON to ZooKeeper, so rule changes reach ZooKeeper only when it
 * is called. Failures are logged, not thrown.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;

import org.slf4j.Logger;

/**
 * @Description 灰度用户规则维护
 *
 */
public class GrayStrategyProcessor {
    private static final Logger logger = LoggerBuilder.gotLogger(GrayStrategyProcessor.class);

    /**
     * 灰度应用下应用全部选中
     */
    public static final String ALL_APP_PROD_NAME = "COSMIC";

    /**
     * 灰度规则全用户标志位所对应的字符串
     */
    public static final String ALL_USER_SIGN = "*";

    /**
     * 灰度规则全应用全部应用的标识位
     */
    public static final String ALL_APP_SIGN = "*";

    /**
     * 灰度规则存储在ZK上的colletion中的key
     */
    public static final String KEY_GRAY_STRATEGY = "upgrade.graystrategy";
    /**
     * 灰度规则对应的内存map，其中：
     * String -> 排序后的 appId:appGroup 逗号拼接Key
     * Map(String) -> 数据中心(accountId)
     *    -> List<String> 该数据中心下的灰度用户集合
     */
    private Map<String, Map<String, List<String>>> grayStrategy = new HashMap<>();

    /**
     * 环境ID
     */
    private long envId = 0L;

    /**
     * Database access for the rule rows, scoped to the same envId as this processor.
     */
    private GrayUserService grayUserService;

    /**
     * Stays null after the envId constructor until setZookeeperSender or deployGrayStrategy
     * supplies one.
     */
    private DefaultZookeeperSender zookeeperSender;


    public GrayStrategyProcessor(long envId) {
        this.envId = envId;
        this.grayUserService = new GrayUserService(envId);
    }

    /**
     * The envId is taken from the sender, so database rows and the ZooKeeper target refer to the
     * same environment.
     */
    public GrayStrategyProcessor(DefaultZookeeperSender zookeeperSender) {
        this.zookeeperSender = zookeeperSender;
        this.envId = zookeeperSender.getEnvId();
        this.grayUserService = new GrayUserService(envId);
    }


    /**
     * 从DB中装载所有灰度规则到内存中
     */
    private void loadStrategyFromDB() {
        // The map is reused across calls, so it is cleared first; otherwise rules deleted from the
        // database would survive a reload.
        DynamicObjectCollection collection = this.grayUserService.queryAll();
        this.grayStrategy.clear();
        // 判断是否需要剔除用户ID为1的灰度规则
        boolean excludeAdmin = "true".equalsIgnoreCase(EnvironmentService.getClusterAdvanceCfg(envId, "mc.gray.strategy.exclude.admin"));
        for (DynamicObject object : collection) {
            String appGroup = object.getString("appgroup");
            String appIds = object.getString("appids");
            String user = object.getString("userid");
            // Rows for user "1" are skipped only when the cluster setting equals "true" in any
            // letter case; any other value keeps them.
            if (excludeAdmin && "1".equals(user)) {
                continue;
            }
            // The account id is read as a long and re-stringified, so 1001 becomes the inner map
            // key "1001".
            String accountId = String.valueOf(object.getLong("accountid"));
            // For appIds "b,a" and appGroup "g" the key is "a:g,b:g", the same key that "a,b"
            // would produce.
            String groupAppIdsKey = getGroupAppIdsKey(appGroup, appIds);
            grayStrategy.putIfAbsent(groupAppIdsKey, new HashMap<>());
            Map<String, List<String>> appsStrategy = grayStrategy.get(groupAppIdsKey);
            appsStrategy.putIfAbsent(accountId, new ArrayList<>());
            List<String> users = appsStrategy.get(accountId);
            // Rows are appended as they come, so a repeated row adds the same user twice to the
            // list.
            users.add(user);
        }
    }

    /**
     * 按照逻辑行删除灰度任务的应用产品和应用信息
     * @param param 逻辑行param
     */
    public void removeStrategy(GrayOperationParam param) {
        removeStrategy(param.getDcIds(), param.getAppIds(), param.getAppGroup());
    }

    /**
     * 移除指定的灰度发布应用和应用范围数据
     * @param dcIds 应用集ID集合
     * @param appIds 应用IDs，逗号分隔
     * @param appGroup 应用产品
     */
    public void removeStrategy(List<String> dcIds, String appIds, String appGroup) {
        // If the database delete throws, the remote call is skipped and the transaction rolls
        // back. Remote errors are caught inside removeCosmicGrayStrategy, so they never roll back
        // the delete.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 1.直接数据库数据删除即可
                this.grayUserService.delete(dcIds, appIds, appGroup);

                // 2.调用cosmic rest 接口
                removeCosmicGrayStrategy(dcIds, appIds, appGroup);
            } catch (Exception e) {
                logger.error("removeStrategy error", e);
                handle.markRollback();
            }
        }
    }

    /**
     * 移除指定应用产品下全部应用的规则数据
     * @param dcIds 应用集ID集合
     * @param appGroup 应用产品
     */
    public void removeAllAppStrategy(List<String> dcIds, String appGroup) {
        // The remote service receives the all-app sign "*" instead of a list of app ids, matching
        // the database delete by product only.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 1.直接数据库数据删除即可
                this.grayUserService.delete(dcIds, appGroup);

                // 2.调用cosmic rest 接口
                removeCosmicGrayStrategy(dcIds, ALL_APP_SIGN, appGroup);
            } catch (Exception e) {
                logger.error("removeAllAppStrategy error", e);
                handle.markRollback();
            }
        }
    }

    /**
     * 删除指定应用的所有灰度规则
     * @param dcIds 应用集ID集合
     * @param appIds 应用ID， *标识符
     * @param appGroup 应用产品
     */
    public void removeAllUserStrategy(List<String> dcIds, String appIds, String appGroup) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // 1.直接数据库数据删除即可
                this.grayUserService.deleteAllUserSignByAppIds(appIds);

                // The all-user rows for these appIds are removed first, then the rows for the
                // given data centers, both in one transaction.
                this.grayUserService.delete(dcIds, appIds, appGroup);

                // 2.调用cosmic rest 接口
                removeCosmicGrayStrategy(dcIds, appIds, appGroup);
            } catch (Exception e) {
                logger.error("removeAllAppStrategy error", e);
                handle.markRollback();
            }
        }
    }

    /**
     * Replaces one data center's users for an app set. Delete and insert share one transaction, so
     * a failed insert or a non-numeric accountId restores the old rows. No remote call is made
     * here.
     */
    public void addStrategy(String accountId, String prodNum, String appIds, String appGroup, List<String> users) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                this.grayUserService.delete(accountId, appIds, appGroup);
                this.grayUserService.insert(Long.parseLong(accountId), prodNum, appIds, appGroup, users);
            } catch (Exception e) {
                logger.error("addStrategy error", e);
                handle.markRollback();
            }
        }
    }

    /**
     * 为指定数据中心添加全用户灰度规则
     */
    public void addAllUserStrategy(List<String> accountIds, String prodNum, String appIds, String appGroup) {
        // Each listed data center gets a single row whose user is "*", after its old rows for
        // these apps are deleted. Remote rules for the same apps are then removed.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                grayUserService.delete(accountIds, appIds, appGroup);
                grayUserService.insertBatch(accountIds, prodNum, appIds, appGroup, createAllUserList());

                removeCosmicGrayStrategy(accountIds, appIds, appGroup);
            } catch (Exception e) {
                logger.error("addAllUserStrategy error", e);
                handle.markRollback();
            }
        }
    }

    /**
     * Single-element list holding the all-user sign "*".
     */
    private List<String> createAllUserList() {
        List<String> allUser = new ArrayList<>(2);
        allUser.add(ALL_USER_SIGN);
        return allUser;
    }

    /**
     * 获取灰度应用的USER规则, 规则维度：应用集维度
     * @return 返回灰度规则信息
     */
    public String getGrayStrategy() {
        // Reloads from the database on every call, so the JSON always reflects the stored rows,
        // not earlier map contents.
        this.loadStrategyFromDB();
        return JSON.toJSONString(this.grayStrategy);
    }

    /**
     * 生成组合AppIds+AppGroup对应的内存KEY
     * @param appGroup 应用产品
     * @param appIds 应用ID，多个逗号分离
     * @return 返回KEY
     */
    public String getGroupAppIdsKey(String appGroup, String appIds) {
        // 按appId排序，使相同appId集合在不同顺序下生成相同的key
        return Arrays.stream(appIds.split(","))
                .sorted()
                .map(s -> s + ":" + appGroup)
                .collect(Collectors.joining(","));
    }

    /**
     * 灰度用户规则变动时，写入ZK同步到所有机器
     */
    public void deployGrayStrategy() {
        // Created lazily so a processor built from an envId alone can still publish.
        if (zookeeperSender == null) {
            zookeeperSender = new DefaultZookeeperSender(envId);
        }
        try {
            // The key is the sender's common property path directly followed by
            // "upgrade.graystrategy".
            String key = zookeeperSender.getCommonPropPath() + KEY_GRAY_STRATEGY;
            String grayStrategy = getGrayStrategy();
            zookeeperSender.setData(key, grayStrategy);
        } catch (Exception e) {
            // Errors are only logged, so callers cannot tell that publishing failed.
            logger.error("deployGrayStrategy error", e);
        }
    }

    /**
     * 删除Cosmic后台对应灰度发布规则
     * @param dcIds 应用集ID集合
     * @param appIds 应用ID集合，*通配符
     * @param appGroup 应用产品
     */
    private void removeCosmicGrayStrategy(List<String> dcIds, String appIds, String appGroup) {
        // 调用cosmic rest 接口
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        // The try wraps the whole loop, so an exception for one data center skips all data centers
        // after it.
        try {
            for (String accountId : dcIds) {
                // Each data center needs its own tenant alias and access token before the delete
                // request.
                String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
                String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
                resolveResponse(MserviceApiUtil.deleteGrayApp(mserviceUrl, accessToken, tenantAlias, appIds, appGroup));
            }
        } catch (Exception e) {
            logger.error("modifyCosmicGrayStrategy error ", e);
        }
    }

    private void resolveResponse(String resp) {
        try {
            // A response that is not JSON, or whose "success" is false or absent, is only logged.
            // An absent flag fails when it is unboxed, and the catch handles that case.
            JSONObject obj = JSONObject.parseObject(resp);
            Boolean success = obj.getBoolean("success");
            if (!success) {
                logger.error("deleteGrayApp response error : {}", resp);
            }
        } catch (Exception e) {
            logger.error("deleteGrayApp response error : {}", resp);
        }
    }

    public void setZookeeperSender(DefaultZookeeperSender zookeeperSender) {
        this.zookeeperSender = zookeeperSender;
    }
}
