/*
 * Helpers for gray (staged) upgrades of products in one cluster, identified by envId. Static
 * methods mostly hand queries and updates to GrayVersionService, and instance methods repeat them
 * over a list of GrayOperationParam using the envId passed to the constructor. The class writes
 * the gray-upgrade flag to ZooKeeper and copies a product's gray record into version records in a
 * transaction of its own. It changes or deletes gray records and turns a gray record into a
 * GrayHistoryDTO that GrayHistoryService saves. Log text for an upgrade is appended through
 * GrayLogService with a timestamp prefix.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.pojo.GrayHistoryDTO;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.slf4j.Logger;

/**
 * @description: 灰度升级的公用工具类
 */
public class GrayAppUtils {

    /**
     * Configuration keys for the gray setup; DEPLOY_KEYS groups the strategy, gray-upgrade and
     * main app group keys, while the pre-main key stays outside that array.
     */
    public static final String KEY_GRAY_STRATEGY = "upgrade.graystrategy";
    public static final String KEY_GRAY_UPGRADE = "isGrayUpgrade";
    public static final String KEY_MAIN_APP_GROUP = "mainAppGroup";
    public static final String KEY_PRE_MAIN_APP_GROUP = "preMainAppGroup";
    public static final String[] DEPLOY_KEYS = {KEY_GRAY_STRATEGY, KEY_GRAY_UPGRADE, KEY_MAIN_APP_GROUP};

    private static final Logger log = LoggerBuilder.gotLogger(GrayAppUtils.class);

    /**
     * Cluster id that every instance method passes on, so one instance serves exactly one cluster.
     */
    private long envId;

    public GrayAppUtils(long envId) {
        this.envId = envId;
    }


    /**
     * Whether gray upgrade is switched on for the cluster, as EnvironmentService reports it.
     */
    public static boolean enableGrayUpgrade(long envId) {
        return EnvironmentService.enableGrayUpgrade(envId);
    }


    /**
     * Builds a fresh sender for the cluster and writes the flag under the sender's common property
     * path plus "isGrayUpgrade" as the text "true" or "false"; any ZooKeeper error reaches the
     * caller.
     */
    public static void deployGrayUpgradeSign(String clusterNum, String zkUrl, String zkRootPath, boolean isGrayUpgrade) throws Exception {
        DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(clusterNum, zkUrl, zkRootPath);
        String key = defaultZookeeperSender.getCommonPropPath() + KEY_GRAY_UPGRADE;
        defaultZookeeperSender.setData(key, String.valueOf(isGrayUpgrade));
    }

    /**
     * Reuses a ready sender and reads the flag from the cluster's own setting instead of taking it
     * as a parameter; errors are logged and swallowed so the caller carries on.
     */
    public static void deployGrayUpgradeSign(DefaultZookeeperSender zookeeperSender) {
        try {
            String key = zookeeperSender.getCommonPropPath() + KEY_GRAY_UPGRADE;
            boolean isGrayUpgrade = EnvironmentService.enableGrayUpgrade(zookeeperSender.getEnvId());
            zookeeperSender.setData(key, String.valueOf(isGrayUpgrade));
        } catch (Exception e) {
            log.error("deploy gray upgrade sign error", e);
        }

    }

    public static void coverVersion(long envId, String prodNum, List<String> dcIds) {
        // requiresNew gives each product its own transaction, so a failure here rolls back only
        // this product's copy and not the caller's work.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObject object = GrayVersionService.loadSingle(envId, prodNum);
                // Data center ids arrive as strings, for example "101" becomes 101L; a non-numeric
                // id throws here and lands in the catch below.
                List<Long> longDCIds = dcIds.stream().map(Long::valueOf).collect(Collectors.toList());
                VersionRecordService.grayVersionSaveAdapter(longDCIds, object);

            } catch (Exception e) {
                // The error is logged and not rethrown, so callers cannot tell from the return
                // that the copy failed.
                tx.markRollback();
                log.error("coverVersion error envId = {}, prodNum = {}", envId, prodNum, e);
            }
        }
    }

    public void coverVersionBatch(List<GrayOperationParam> grayOperationParams) {
        // An empty or null list is refused before any work starts.
        if (grayOperationParams == null || grayOperationParams.isEmpty()) {
            throw new KDException("releaseGrayParams can not be null");
        }
        // The data center ids of the first entry are used for every product in the batch.
        List<String> dcIds = grayOperationParams.get(0).getDcIds();
        for (GrayOperationParam grayOperationParam : grayOperationParams) {
            // Each product goes through coverVersion separately, so one failing product does not
            // undo those already copied.
            coverVersion(this.envId, grayOperationParam.getProdNum(), dcIds);
        }
    }


    public static void finishGrayState(long envId, String prodNum) {
        // Ending a gray upgrade is recorded only as the TERMINATED state on the product's record.
        GrayVersionService.updateGrayState(envId, prodNum, GrayState.TERMINATED);
    }


    public void finishGrayStateBatch(List<GrayOperationParam> grayOperationParams) {
        grayOperationParams.forEach(p -> finishGrayState(this.envId, p.getProdNum()));
    }


    public static boolean validate(final String appGroup) {

        // Accepts a lowercase "g" followed by exactly five digits: "g00001" matches, while
        // "G00001" and "g0001" do not.
        Pattern pattern = Pattern.compile("^g\\d{5}$");
        Matcher matcher = pattern.matcher(appGroup);
        return matcher.matches();
    }


    public void deleteGrayRecord(String prodNum) {
        GrayVersionService.deleteGrayRecord(this.envId, prodNum);
    }

    public void deleteGrayRecordBatch(List<GrayOperationParam> grayOperationParams) {
        // Each product is deleted in its own call, in list order.
        grayOperationParams.forEach(p -> GrayVersionService.deleteGrayRecord(this.envId, p.getProdNum()));

    }

    /**
     * 返回正在灰度中的appIds
     */
    public static Set<String> currentAppIds(long envId) {
        return GrayVersionService.queryGrayingAppIds(envId);

    }

    /**
     * Stored in a record's "state" field; the views match the stored text against these names.
     */
    public enum GrayState {
        GRAYING,
        TERMINATED,
        RELEASING,
        CANCELLING,
        RELEASE_FAIL,
        CANCEL_FAIL,
    }

    /**
     * How a gray upgrade ended, as kept in the history.
     */
    public enum FinalState {
        SUCCESS,
        TERMINATION,

    }


    public void saveGrayHistory(String prodNum, FinalState finalState) {
        // If the product has no gray record, toGrayHistoryDTO yields an empty DTO and that is
        // still saved.
        DynamicObject object = GrayVersionService.loadSingle(envId, prodNum);
        GrayHistoryDTO grayHistoryDTO = toGrayHistoryDTO(object, finalState);
        GrayHistoryService grayHistoryService = new GrayHistoryService();
        grayHistoryService.save(grayHistoryDTO);
    }

    public void saveGrayHistoryBatch(List<GrayOperationParam> grayOperationParams, FinalState finalState) {
        // All records are loaded one by one, then stored in a single saveBatch call.
        GrayHistoryService grayHistoryService = new GrayHistoryService();
        List<GrayHistoryDTO> dtos = new ArrayList<>(grayOperationParams.size());
        for (GrayOperationParam grayOperationParam : grayOperationParams) {
            DynamicObject object = GrayVersionService.loadSingle(envId, grayOperationParam.getProdNum());
            dtos.add(toGrayHistoryDTO(object, finalState));
        }
        grayHistoryService.saveBatch(dtos);
    }

    /**
     * 用灰度记录单对象组装历史实体记录
     */
    public static GrayHistoryDTO toGrayHistoryDTO(final DynamicObject dynamicObject, FinalState finalState) {
        // A null record returns a DTO left at its defaults; otherwise the begin date is the gray
        // record's creation time and the end date is the moment of this call.
        GrayHistoryDTO dto = new GrayHistoryDTO();
        if (dynamicObject != null) {
            dto.setEnvId(dynamicObject.getLong("envid"));
            dto.setFinalState(finalState);
            dto.setBeginDate(dynamicObject.getDate("createtime"));
            dto.setEndDate(new Date());
            dto.setProdName(dynamicObject.getString("prodname"));
            dto.setProdNum(dynamicObject.getString("prodnum"));
            dto.setProdVer(dynamicObject.getString("prodver"));
            dto.setDisplayName(dynamicObject.getString("displayname"));
            dto.setAppGroup(dynamicObject.getString("appgroup"));
            dto.setAppIds(dynamicObject.getString("appids"));
            // The operator is the user running this code now, not the one stored on the gray
            // record.
            dto.setOperatorId(UserUtils.getUserId());
            dto.setUpdateId(dynamicObject.getLong("updateid"));
            dto.setTenantNumbs(dynamicObject.getString("tenantnumbs"));
            dto.setDcIds(dynamicObject.getString("dcids"));
            dto.setAllAppGray(dynamicObject.getBoolean("allappgray"));
        }
        return dto;
    }


    /**
     * 修改某产品的灰度状态
     */
    public static void updateGrayState(long envId, String prodNum, GrayState grayState) {

        DynamicObject object = GrayVersionService.loadSingle(envId, prodNum);
        // A missing record throws, naming the cluster id and product number.
        if (Objects.isNull(object)) {
            throw new RuntimeException(String.format("集群id[%s], 无产品编码为[%s]的灰度升级记录。", envId, prodNum));
        }
        // The enum itself is stored in the state field and saved right away.
        object.set("state", grayState);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }


    public static void updateGrayStateBatch(long envId, List<GrayOperationParam> grayOperationParams, GrayState grayState) {
        // Products without a gray record are skipped silently; all found records are saved in one
        // call.
        List<String> prodNums = grayOperationParams.stream().map(GrayOperationParam::getProdNum).collect(Collectors.toList());
        DynamicObject[] load = GrayVersionService.load(envId, prodNums);
        if (load != null && load.length != 0) {
            for (DynamicObject o : load) {
                o.set("state", grayState);
            }
            SaveServiceHelper.save(load);
        }
    }


    public void writeGrayLog(long updateId, String msg) {
        // Each entry is a formatted timestamp, then "\n\r", the message and "\n\r", appended to
        // the log of one upgrade.
        String appendLog = DateUtils.getFormatDateTime() + "\n\r" + msg + "\n\r";
        GrayLogService.writeLog(envId, updateId, appendLog);
    }

    /**
     * 指定产品是否处于灰度升级中
     */
    public static boolean isGraying(long envId, String prodNum) {
        return GrayVersionService.isGrayingProd(envId, prodNum);
    }


    /**
     * 指定产品是否处于灰度释放中
     */
    public static boolean isReleasing(long envId, String prodNum) {
        return GrayVersionService.isReleasingProd(envId, prodNum);
    }

    /**
     * 集群中是否有正在灰度升级中的产品
     */
    public static boolean existsGrayingProd(long envId) {
        return GrayVersionService.existsGrayingProd(envId);
    }


    /**
     * 判断当前集群是否存在灰度中，并且appgroup不等于appgroup的产品
     */
    public static boolean existsDiffAppGroupGrayingProd(long envId, String appGroup) {
        DynamicObjectCollection collection = GrayVersionService.queryGrayingAppGroup(envId);

        // With no product in gray at all there is no conflict, so the answer is false.
        if (collection == null || collection.isEmpty()) {
            return false;
        }

        // True only if no gray product uses the given group; with graying groups g00001 and
        // g00002, "g00001" gives false and "g00003" gives true.
        return collection.stream().noneMatch(o -> o.getString("appgroup").equals(appGroup));

    }


    /**
     * 判断是否存在与指定 appgroup相同的 allappgray 记录
     */
    public static boolean existsAllAppGrayAppGroup(long envId, String appGroup) {
        return GrayVersionService.existsAllAppGrayAppGroup(envId, appGroup);
    }

    /**
     * 是否存在全应用（allappgray = 1）的记录
     */
    public static boolean existsAllAppGrayAppGroup(long envId) {
        return GrayVersionService.existsAllAppGrayAppGroup(envId);
    }


    /**
     * 判断是否存在allappgray = 1，并且appgroup不等于appgroup的记录
     */
    public static boolean existsDiffAllAppGrayAppGroup(long envId, String appGroup) {
        // The group lookup runs only after an all-app record is known to exist, thanks to the
        // short-circuit &&.
        return existsAllAppGrayAppGroup(envId) && !getAllAppGrayAppGroup(envId).equals(appGroup);
    }



    public static String getAllAppGrayAppGroup(long envId) {
        return GrayVersionService.getAllAppGrayAppGroup(envId);
    }


    /**
     * 判断指定产品所包含的某个appId是否存在多版本
     *
     * @return true-存在多版本，否则为false
     */
    public static boolean isHavingMultiVersion(long envId, String appIds) {
        // More than one gray record with the same app ids counts as several versions.
        return GrayVersionService.countGrayingApp(envId, appIds) > 1;
    }

    /**
     * 判断当前待升级的产品是否为陈旧的多版本产品：
     * 同值的appIds在处于灰度中的产品只有一个，同时又有已成功或已终止的历史记录。
     *
     * @param envId   集群id
     * @return true - 当前待升级的产品不是从未存在过的产品，而是存在多版本的历史，否则为false
     */
    public static boolean isLatestMultiVersionProd(long envId, String appIds) {

        // Exactly one gray record with these app ids plus at least one terminated one, for example
        // counts 1 and 2, gives true.
        return GrayVersionService.countGrayingApp(envId, appIds) == 1
                && GrayVersionService.countTerminatedApp(envId, appIds) > 0;
    }


    /**
     * 根据appgroup，获取集群环境中，该appgroup相同的灰度产品列表
     */
    public static List<GrayOperationParam> getSameAppGroupGrayingParams(long envId, String appGroup) {
        DynamicObjectCollection collection = GrayVersionService.listSameAppGroupGrayingObjects(envId, appGroup);
        // An empty list, not null, is returned when no product of the group is in gray.
        if (collection == null || collection.isEmpty()) {
            return new ArrayList<>(0);
        }
        return collection.stream().map(GrayOperationParam::new).collect(Collectors.toList());
    }

    /**
     * 获取完成灰度请求入参
     */
    public static GrayOperationParam getReleaseGrayParam(long envId, String appGroup) {

        // Throws when the group has no gray record, so callers always get a usable param.
        DynamicObject object = GrayVersionService.getAppGroupGrayingObject(envId, appGroup);
        if (Objects.isNull(object)) {
            throw new RuntimeException("不存在灰度中的版本标识" + appGroup);
        }
        return new GrayOperationParam(object);
    }


    public void writeLogBatch(List<Long> updateIds, String msg) {
        // The timestamp is built once, so every upgrade in the batch gets the same entry text.
        String appendLog = DateUtils.getFormatDateTime() + "\n\r" + msg + "\n\r";
        for (Long updateId : updateIds) {
            GrayLogService.writeLog(this.envId, updateId, appendLog);
        }

    }


    public String getAppGroup(String product) {
        // Returns the product's app group, or null when it has no gray record.
        DynamicObject object = GrayVersionService.loadSingle(this.envId, product);
        if (Objects.nonNull(object)) {
            return object.getString("appgroup");
        }
        return null;
    }

}
