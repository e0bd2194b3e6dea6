/*
 * Reads and rewrites the JSON status log kept on an upgrade status record, and queries the
 * per-script upgrade log rows of one run for failures, warnings, progress and task lists. The
 * status log has a top-level "process" and "stat", plus an "info" array of segments, each with
 * "processCode" and optionally "process", "steps" and "dc_info" (data center id string to
 * per-data-center JSON). Each writer loads the record, parses "statuslog", changes the matching
 * segment or top-level key, serializes it back and saves it. The synchronized writers run one at a
 * time per class loader, so their read-modify-write cycles do not overlap with each other here.
 * Readers join a "dc_info" map with data center, tenant and script-log data to build display rows.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.upgrade.DataCenterUpgrade;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.UpgradeState;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * 升级状态业务接口
 */
public class UpdateService {

    /**
     * Key of the segment array inside the status log JSON.
     */
    private static final String STATUS_LOG_INFO = "info";
    /**
     * Segment key whose value maps data center id strings to that data center's status, startTime
     * and finishTime.
     */
    private static final String DC_INFO = "dc_info";

    /**
     * Per-script upgrade log entity; its "excutenumber" holds the update id of the run a row
     * belongs to.
     */
    private static final String ENTITY_DM = "mc_datacenter_update_log";
    /**
     * Data center entity, used here only to create the in-memory placeholder for the MC data
     * center.
     */
    private static final String ENTITY_DC = "mc_datacenter_entity";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpdateService.class);

    /**
     * 获取升级状态数据
     *
     * @param updateId
     * @return
     */
    public static DynamicObject getUpgradeStatus(long updateId) {
        // Loads the whole status record; every caller here checks the result for null before
        // reading "statuslog".
        return BusinessDataServiceHelper.loadSingle(updateId, "mc_upgrade_status");
    }

    public static Long getEnvId(long updateId) {
        // Loads only the "envid" field of the record.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(updateId, "mc_upgrade_status", "envid");
        if (Objects.nonNull(object)) {
            return object.getLong("envid");
        }
        // Null when no record was loaded, so callers must handle a missing environment id.
        return null;
    }

    public static JSONObject getStatusLog(long updateId) {
        // Reads the table directly and returns the parsed status log with "envId" added, or null
        // when the row is missing or FSTATUSLOG is empty.
        String sql = "SELECT FENVID, FSTATUSLOG FROM T_MC_UPGRADESTATUS WHERE FID = ?";
        return DB.query(DBRoute.basedata, sql, new Object[] {updateId}, resultSet -> {
            if (!resultSet.next()) {
                return null;
            }
            String statusLog = resultSet.getString("FSTATUSLOG");
            if (StringUtils.isEmpty(statusLog)) {
                return null;
            }
            JSONObject res = JSONObject.parseObject(statusLog);
            // "envId" exists only in this returned copy and is never written back;
            // getDataCenterStatus reads it to resolve the tenant URL.
            res.put("envId", resultSet.getLong("FENVID"));
            return res;
        });
    }

    /**
     * 从升级状态数据中提取升级信息
     *
     * @param statusLog
     * @return
     */
    public static JSONObject getDcUpdateInfo(JSONObject statusLog) {
        // statusLog must be non-null. Returns the first segment that has a non-null "dc_info"; for
        // info [{A}, {B, dc_info:{...}}, {C, dc_info:{...}}] it returns the B segment.
        if (Objects.isNull(statusLog.get(STATUS_LOG_INFO))) {
            return null;
        }
        JSONArray infoList = statusLog.getJSONArray(STATUS_LOG_INFO);
        // Each element is cast to JSONObject, so a non-object element in "info" throws
        // ClassCastException.
        for (Object o : infoList) {
            JSONObject info = (JSONObject)o;
            if (Objects.nonNull(info.get(DC_INFO))) {
                return info;
            }
        }
        return null;
    }

    /**
     * 查询未成功的升级脚本名称
     *
     * @param updateId
     * @return
     */
    public static List<String> getFailedDmNames(long updateId) {
        // Rows of this run whose state is neither success nor success-with-warning.
        DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_DM, "scriptname",
            new QFilter[] {new QFilter("excutenumber", "=", updateId), getNotSuccessDMFilter()});
        List<String> res = new ArrayList<>(data.size());
        if (data.isEmpty()) {
            return res;
        }
        for (DynamicObject dm : data) {
            String url = dm.getString("scriptname");
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            // Keeps only the file name after the last path separator, so "dir/sub/x.zip" becomes
            // "x.zip".
            String dmName = FilenameUtils.getName(url);
            // The same script name coming from several data centers is listed once, in first-seen
            // order; the check is a linear scan of the list.
            if (res.contains(dmName)) {
                continue;
            }
            res.add(dmName);
        }
        return res;
    }

    /**
     * 未成功（排除成功、成功带警告）的升级记录过滤条件
     *
     * @return
     */
    public static QFilter getNotSuccessDMFilter() {
        // Both inequalities must hold, so only rows in some third state pass.
        return new QFilter("state", "!=", UpgradeState.SUCCESS.getEnumName())
            .and(new QFilter("state", "!=", UpgradeState.SUCCESS_WARNING.getEnumName()));
    }

    /**
     * 获取未成功的升级日志详情，dmName - dmLogId
     *
     * @param updateId
     * @return
     */
    public static List<Map<String, Object>> getFailedDMDetail(long updateId) {
        // Unlike getFailedDmNames this keeps one entry per log row with no dedup, so a script that
        // failed in two data centers yields two maps with different logId and datacenterId.
        DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_DM, "scriptname,id,datacenterid",
            new QFilter[] {new QFilter("excutenumber", "=", updateId), getNotSuccessDMFilter()});
        List<Map<String, Object>> res = new ArrayList<>(data.size());
        if (data.isEmpty()) {
            return res;
        }

        for (DynamicObject dm : data) {
            String url = dm.getString("scriptname");
            long logId = dm.getLong("id");
            long dcId = dm.getLong("datacenterid");
            // Rows with an empty script name are dropped even though their id and data center were
            // already read.
            if (StringUtils.isEmpty(url)) {
                continue;
            }
            String dmName = FilenameUtils.getName(url);
            Map<String, Object> dmMap = new HashMap<>();
            dmMap.put("dmName", dmName);
            dmMap.put("logId", logId);
            dmMap.put("datacenterId", dcId);
            res.add(dmMap);
        }
        return res;
    }

    /**
     * 数据中心是否存在告警状态
     *
     * @param updateId
     * @param dcId
     * @return
     */
    public static boolean hasWarnStatus(long updateId, long dcId) {
        // State is compared with the description text of UpgradeStatus.WARNING, not with an
        // UpgradeState enum name as getNotSuccessDMFilter does.
        return QueryServiceHelper.exists(ENTITY_DM, new QFilter[] {new QFilter("excutenumber", "=", updateId),
            new QFilter("datacenterid", "=", dcId), new QFilter("state", "=", UpgradeStatus.WARNING.getDescription())});
    }

    /**
     * 保存数据
     *
     * @param data
     */
    public static void saveUpgradeStatus(DynamicObject data) {
        // Null input is ignored.
        if (Objects.isNull(data)) {
            return;
        }
        // A failed save is logged and swallowed, so callers never learn that their status change
        // was not stored.
        try {
            SaveServiceHelper.save(new DynamicObject[] {data});
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 更新升级状态日志中的“info”字段，独立设置单个进度下数据中心的状态日志
     *
     * @param updateId
     * @param dcId
     * @param kv
     */
    public synchronized static void updateDcInfo(long updateId, long dcId, Map<String, Object> kv) {
        // Merges kv into dc_info[dcId] of the first segment that isDCUpdateStep accepts; returns
        // silently when the record, its log, kv or "info" is missing.
        DynamicObject upgradeStatus = getUpgradeStatus(updateId);
        if (Objects.isNull(upgradeStatus) || Objects.isNull(upgradeStatus.get("statuslog"))) {
            return;
        }
        if (MapUtils.isEmpty(kv)) {
            return;
        }
        JSONObject logs = JSON.parseObject(upgradeStatus.getString("statuslog"));
        JSONArray info = logs.getJSONArray(STATUS_LOG_INFO);
        if (Objects.isNull(info)) {
            return;
        }
        // kv must hold "upgradeModel" as an Integer: a missing value throws NullPointerException
        // on unboxing and a Long throws ClassCastException.
        int upgradeModel = (int)kv.get("upgradeModel");
        for (Object o : info) {
            JSONObject step = (JSONObject)o;
            // Chooses the segment by upgrade model and processCode; a DATACNETER_UPDATE segment
            // matches for any model.
            if (!isDCUpdateStep(upgradeModel, step.getString("processCode"))) {
                continue;
            }
            JSONObject dcInfoMap = step.getJSONObject(DC_INFO);
            if (Objects.isNull(dcInfoMap)) {
                // Segment or data center entries that do not exist yet are created here, so the
                // first call for a data center starts its entry.
                dcInfoMap = new com.alibaba.fastjson.JSONObject();
            }
            String dcKey = String.valueOf(dcId);
            JSONObject dcInfo = dcInfoMap.getJSONObject(dcKey);
            if (Objects.isNull(dcInfo)) {
                dcInfo = new com.alibaba.fastjson.JSONObject();
            }
            // Only keys present in kv are overwritten; an entry {status, startTime:1} merged with
            // {finishTime:2} keeps startTime and status.
            dcInfo.putAll(kv);
            dcInfoMap.put(dcKey, dcInfo);
            step.put(DC_INFO, dcInfoMap);
            // Only the first matching segment is updated.
            break;
        }
        // Stores the array back under "info" before reserializing the whole log.
        logs.put(STATUS_LOG_INFO, info);
        upgradeStatus.set("statuslog", logs.toJSONString());
        saveUpgradeStatus(upgradeStatus);
    }

    /**
     * 更新升级状态
     *
     * @param updateId
     * @param processCode
     * @param stepKey
     * @param step
     * @param process
     */
    public synchronized static void updateSteps(long updateId, String processCode, String stepKey, JSONObject step,
        int process) {
        // Unlike updateSeqProcessInfo, there is no break: every segment with this processCode gets
        // the process value and the step.
        DynamicObject upgradeStatus = getUpgradeStatus(updateId);
        if (Objects.isNull(upgradeStatus) || Objects.isNull(upgradeStatus.get("statuslog"))) {
            return;
        }
        JSONObject logs = JSON.parseObject(upgradeStatus.getString("statuslog"));
        JSONArray info = logs.getJSONArray(STATUS_LOG_INFO);
        if (Objects.isNull(info)) {
            return;
        }
        for (Object item : info) {
            JSONObject segment = (JSONObject)item;
            if (!Objects.equals(processCode, segment.getString("processCode"))) {
                continue;
            }
            // Zero means "leave unchanged", so this method can never set a segment's progress to
            // 0.
            if (process != 0) {
                segment.put("process", process);
            }

            JSONObject steps = segment.getJSONObject("steps");
            // Segments without a "steps" object are not given one; their process value above is
            // still applied.
            if (steps == null) {
                continue;
            }
            // Replaces the whole entry under stepKey rather than merging into it.
            steps.put(stepKey, step);
        }

        logs.put(STATUS_LOG_INFO, info);
        upgradeStatus.set("statuslog", logs.toJSONString());
        saveUpgradeStatus(upgradeStatus);
    }

    /**
     * 当前进度是否为数据中心更新
     *
     * @param upgradeMode
     * @param processCode
     * @return
     */
    public static boolean isDCUpdateStep(int upgradeMode, String processCode) {
        // True for META with METE_SCHEMA_UPDATE, for PRE_INS_DATA with PRE_INS_DATA_UPDATE, and
        // for DATACNETER_UPDATE under any model; e.g. META with PRE_INS_DATA_UPDATE is false.
        return (Objects.equals(UpgradeModel.META.getIntValue(), upgradeMode)
            && Objects.equals(ProcessCode.METE_SCHEMA_UPDATE.getProcessCode(), processCode))
            || (Objects.equals(UpgradeModel.PRE_INS_DATA.getIntValue(), upgradeMode)
                && Objects.equals(ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode(), processCode))
            || Objects.equals(ProcessCode.DATACNETER_UPDATE.getProcessCode(), processCode);
    }

    /**
     * Shallow merge into the top level of the log: a key in params such as "info" replaces the
     * stored value wholesale instead of being merged.
     */
    public synchronized static void updateStatusLog(long updateId, JSONObject params) {
        if (Objects.isNull(params) || params.isEmpty()) {
            return;
        }
        DynamicObject status = getUpgradeStatus(updateId);
        if (Objects.isNull(status) || Objects.isNull(status.get("statuslog"))) {
            return;
        }
        JSONObject logs = JSON.parseObject(status.getString("statuslog"));
        logs.putAll(params);
        status.set("statuslog", logs.toJSONString());
        // Runs after the merged log is set on the record and before it is saved, and receives both
        // the merged JSON and the record.
        UpgradeLogUtil.appendUpgradeLog(logs, status);
        saveUpgradeStatus(status);
    }

    /**
     * 更新进度信息
     *
     * @param updateId
     * @param processCode
     * @param processParams
     * @param process
     */
    public synchronized static void updateProcessInfo(long updateId, String processCode, com.alibaba.fastjson.JSONObject processParams,
        Object process) {
        // Returns before logging when the code is empty or params are null.
        if (StringUtils.isEmpty(processCode) || Objects.isNull(processParams)) {
            return;
        }
        LOGGER.info(String.format("Updating process info：[processCode=%s,processParams=%s]", processCode,
            processParams.toJSONString()));
        DynamicObject upgradeStatus = getUpgradeStatus(updateId);
        if (Objects.isNull(upgradeStatus) || Objects.isNull(upgradeStatus.get("statuslog"))) {
            return;
        }
        JSONObject logs = com.alibaba.fastjson.JSONObject.parseObject(upgradeStatus.getString("statuslog"));
        JSONArray info = logs.getJSONArray(STATUS_LOG_INFO);
        if (Objects.isNull(info)) {
            return;
        }
        for (Object o : info) {
            JSONObject step = (JSONObject)o;
            String currProcessCode = step.getString("processCode");
            // processCode is non-empty here, so calling equals on it cannot fail; only the first
            // matching segment receives the keys.
            if (processCode.equals(currProcessCode)) {
                step.putAll(processParams);
                break;
            }
        }
        // This is the top-level overall progress, not the segment's; a null process leaves it
        // unchanged.
        if (Objects.nonNull(process)) {
            logs.put("process", process);
        }
        logs.put(STATUS_LOG_INFO, info);
        upgradeStatus.set("statuslog", logs.toJSONString());
        saveUpgradeStatus(upgradeStatus);
    }

    /**
     * 更新顺序执行进度信息
     *
     * @param updateId
     * @param processCode
     * @param process
     */
    public synchronized static void updateSeqProcessInfo(long updateId, String processCode, int process) {
        // An empty code returns before any load.
        if (StringUtils.isEmpty(processCode)) {
            return;
        }
        DynamicObject upgradeStatus = getUpgradeStatus(updateId);
        if (Objects.isNull(upgradeStatus) || Objects.isNull(upgradeStatus.get("statuslog"))) {
            return;
        }
        JSONObject logs = com.alibaba.fastjson.JSONObject.parseObject(upgradeStatus.getString("statuslog"));
        JSONArray info = logs.getJSONArray(STATUS_LOG_INFO);
        if (Objects.isNull(info)) {
            return;
        }
        for (Object o : info) {
            JSONObject seg = (JSONObject)o;
            String currProcessCode = seg.getString("processCode");
            if (processCode.equals(currProcessCode)) {
                // Sets the segment-level "process" of the first matching segment only; the
                // top-level value is left unchanged.
                seg.put("process", process);
                break;
            }
        }
        logs.put(STATUS_LOG_INFO, info);
        upgradeStatus.set("statuslog", logs.toJSONString());
        saveUpgradeStatus(upgradeStatus);
    }

    /**
     * 更新数据中心升级进度
     *
     * @param updateId
     */
    public synchronized static void updateDmProgress(long updateId) {
        // Adds one data center's share of a segment to the top-level progress, based on how many
        // of this run's script log rows have reached a finish state.
        DynamicObject upgradeStatus = getUpgradeStatus(updateId);
        if (Objects.isNull(upgradeStatus)) {
            return;
        }
        String log = upgradeStatus.getString("statuslog");
        if (org.apache.commons.lang.StringUtils.isEmpty(log)) {
            return;
        }
        JSONObject currentInfo = com.alibaba.fastjson.JSONObject.parseObject(log);
        // "info" must be a non-empty array: a missing array throws NullPointerException and an
        // empty one divides by zero on the next line.
        int segCount = currentInfo.getJSONArray(STATUS_LOG_INFO).size();
        // Integer division, so floor and round change nothing: 3 segments give 33 and 7 give 14.
        long eachSegProgress = Math.round(Math.floor(100 / segCount));
        // The stored "process" must be an Integer; a missing value throws NullPointerException at
        // the addition below.
        Integer process = (Integer)currentInfo.get("process");

        DynamicObjectCollection dmLogs = QueryServiceHelper.query(ENTITY_DM, "id,state",
            new QFilter[] {new QFilter("excutenumber", "=", updateId)});
        // With no script log rows the progress is left as it is.
        if (dmLogs.isEmpty()) {
            return;
        }
        int finishCount = 0;
        for (DynamicObject dmLog : dmLogs) {
            String status = dmLog.getString("state");
            // A row counts as finished when its state maps to one of
            // UpgradeState.getFinishState().
            boolean finished = ArrayUtils.contains(UpgradeState.getFinishState(),
                UpgradeState.getEnumByEnumName(status));
            if (finished) {
                finishCount++;
            }
        }
        // 更新数据库中的进度信息，只累加本次完成的数据中心所占进度
        float rate = (float)finishCount / dmLogs.size();
        // The increment is the difference between the rate with finishCount finished rows and with
        // one fewer, i.e. one row's share. With eachSegProgress 33, 4 rows and 2 finished:
        // round(16.5)=17 minus round(8.25)=8 adds 9.
        float lastRate = (float)(finishCount - 1) / dmLogs.size();
        process += Math.round(eachSegProgress * rate) - Math.round(eachSegProgress * lastRate);
        // Capped at 99, so this method alone never reports the run as complete; reaching 100 takes
        // another writer.
        if (process >= 100) {
            process = 99;
        }
        currentInfo.put("process", process);
        upgradeStatus.set("statuslog", currentInfo.toJSONString());
        saveUpgradeStatus(upgradeStatus);
    }

    /**
     * 根据当前环境id获取升级运行时id
     *
     * @param envId
     * @return
     */
    public static String getCurrUpdateId(Long envId) {
        // Returns the update id recorded in the environment's runtime upgrade data only while that
        // run is updating; otherwise an empty string.
        String data = UpgradeUtil.getUpgradeData(envId);
        if (StringUtils.isNotEmpty(data)) {
            JSONObject obj = JSON.parseObject(data);
            // 缺少状态时按升级中处理
            String stat = Optional.ofNullable(obj.getString("stat")).orElseGet(UpgradeStatus.UPDATING::getStatus);
            // 升级中表示在运行
            if (UpgradeStatus.UPDATING.getStatus().equals(stat)) {
                return obj.getString("updateId");
            }
        }
        // Empty string, not null, when no data exists or the run is not updating.
        return StringUtils.getEmpty();
    }

    /**
     * Marks the top-level "stat" as failed. It is not synchronized and saves directly, so a save
     * exception reaches the caller instead of being logged by saveUpgradeStatus.
     */
    public static void setUpgradeStatusFailed(String upgradeId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(upgradeId, "mc_upgrade_status");
        if (Objects.nonNull(obj)) {
            String statusLog = obj.getString("statuslog");
            if (StringUtils.isNotEmpty(statusLog)) {
                JSONObject jsonObject = JSON.parseObject(statusLog);
                jsonObject.put("stat", UpgradeStatus.FAILED.getStatus());
                obj.set("statuslog", jsonObject.toJSONString());
                SaveServiceHelper.save(new DynamicObject[] {obj});
            }
        }
    }

    /**
     * 查询数据中心升级状态
     *
     * @param updateId
     * @param processCode
     * @return
     */
    public static JSONArray getDataCenterStatus(long updateId, String processCode) {
        // Returns null when there is no status log or no segment with "dc_info", and an empty
        // array when no data center resolves to a tenant entry.
        JSONObject statusLog = getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            return null;
        }
        JSONObject dcUpdateInfo = getDcUpdateInfo(statusLog);
        if (Objects.isNull(dcUpdateInfo)) {
            return null;
        }

        JSONObject dcInfoMap = dcUpdateInfo.getJSONObject(DC_INFO);
        // 数据中心对应的升级记录
        Map<String, JSONArray> dcDmLogs =
            DataCenterUpgrade.getDataCenterUpgrade().upgradeDataCentersState(updateId, processCode);
        JSONArray res = new JSONArray();
        // 处理租户信息
        long envId = statusLog.getLongValue("envId");
        // Template URL; its "{tenantCode}" placeholder is replaced per tenant below.
        String url = EnvironmentService.getDomainContextUrl(envId);

        // Every "dc_info" key must parse as a long, or NumberFormatException is thrown.
        List<Long> dcIds = dcInfoMap.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        // key为数据中心Id
        Map<Long, DynamicObject> dcIdDcMap = new HashMap<>();
        // key为数据中心Id
        Map<Long, JSONObject> dcIdTenantMap = new HashMap<>();

        // The MC fill runs second so its fixed placeholders replace anything the first call stored
        // for the MC data center id.
        setCosmicUpgradeRef(dcIds, dcIdDcMap, dcIdTenantMap);
        setMcUpgradeRef(dcIds, dcIdDcMap, dcIdTenantMap);

        // Checked once for the whole map: if no data center got a tenant entry, the result is
        // empty even though "dc_info" has entries.
        if (dcIdTenantMap.isEmpty()) {
            return res;
        }
        for (Map.Entry<String, Object> entry : dcInfoMap.entrySet()) {
            // Data centers with a null entry produce no row.
            if (Objects.isNull(entry.getValue())) {
                continue;
            }
            String dcId = entry.getKey();
            JSONObject dcInfo = (JSONObject)entry.getValue();
            JSONObject dcRes = new JSONObject();
            // 任务数据
            JSONArray tasks = dcDmLogs.get(dcId);
            // "tasks" stays null for a data center with no script logs in dcDmLogs.
            dcRes.put("tasks", tasks);
            DynamicObject dc = dcIdDcMap.get(Long.parseLong(dcId));
            // 数据中心基础信息
            dcRes.put("dataCenterId", dcId);

            String dcName = StringUtils.getEmpty();
            // Unknown data centers still get a row, with empty name and number.
            if (Objects.nonNull(dc)) {
                dcName = dc.getString("name");
            }
            // Display strings pass through CommonUtils.getStringToHtml before going into the row.
            dcRes.put("dataCenterName", CommonUtils.getStringToHtml(dcName));
            String dcNumber = StringUtils.getEmpty();
            if (Objects.nonNull(dc)) {
                dcNumber = dc.getString("number");
            }
            dcRes.put("dataCenterNumber", CommonUtils.getStringToHtml(dcNumber));

            // 租户基础信息
            JSONObject tenant = dcIdTenantMap.get(Long.parseLong(dcId));
            // Tenant fields and the URL are omitted when no tenant was found for the data center.
            if (Objects.nonNull(tenant)) {
                String number = tenant.getString("billno");
                dcRes.put("tenantNumber", CommonUtils.getStringToHtml(number));
                dcRes.put("tenantName", CommonUtils.getStringToHtml(tenant.getString("name")));
                // Requires a non-null url and tenant number; the tenant number replaces
                // "{tenantCode}" in the template.
                dcRes.put("url", CommonUtils.getStringToHtml(url.replace("{tenantCode}", number)));
            }

            String status = dcInfo.getString("status");
            UpgradeStatus upgradeStatus = UpgradeStatus.getByStatus(status);
            // The status text from the log is converted to its UpgradeStatus description for
            // display.
            dcRes.put("status", upgradeStatus.getDescription());

            long elapsedTime = 0;
            // Elapsed time runs from startTime to finishTime, or to now while unfinished; without
            // startTime it is 0.
            if (Objects.nonNull(dcInfo.get("startTime"))) {
                long start = dcInfo.getLongValue("startTime");
                long end = Objects.isNull(dcInfo.get("finishTime")) ? System.currentTimeMillis()
                    : dcInfo.getLongValue("finishTime");
                elapsedTime = end - start;
            }
            // Long division truncates before floor, so 5500 ms gives 5 and the row holds 5.0
            // seconds.
            dcRes.put("elapsedTime", Math.floor(elapsedTime / 1000));
            res.add(dcRes);
        }
        return res;
    }

    /**
     * Single-data-center variant: an empty object when dcId is not in "dc_info", null when the log
     * or segment is missing.
     */
    public static JSONObject getDataCenterStatus(long updateId, long dcId) {
        JSONObject statusLog = getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            return null;
        }
        JSONObject dcUpdateInfo = getDcUpdateInfo(statusLog);
        if (Objects.isNull(dcUpdateInfo)) {
            return null;
        }
        JSONObject info = new JSONObject();
        JSONObject dcInfoMap = dcUpdateInfo.getJSONObject(DC_INFO);
        for (Map.Entry<String, Object> entry : dcInfoMap.entrySet()) {
            // Keys are compared as numbers, so a key that does not parse as a long throws
            // NumberFormatException.
            long key = Long.parseLong(entry.getKey());
            if (key != dcId) {
                continue;
            }
            JSONObject dcInfo = (JSONObject)entry.getValue();
            String status = dcInfo.getString("status");
            UpgradeStatus upgradeStatus = UpgradeStatus.getByStatus(status);
            info.put("status", upgradeStatus.getDescription());

            long elapsedTime = 0;
            if (Objects.nonNull(dcInfo.get("startTime"))) {
                long start = dcInfo.getLongValue("startTime");
                long end = Objects.isNull(dcInfo.get("finishTime")) ? System.currentTimeMillis()
                    : dcInfo.getLongValue("finishTime");
                elapsedTime = end - start;
            }
            // Stored in milliseconds here, unlike the seconds in the list variant.
            info.put("elapsedTime", elapsedTime);
        }
        return info;
    }

    private static void setCosmicUpgradeRef(List<Long> dcIds, Map<Long, DynamicObject> dcIdDcMap,
        Map<Long, JSONObject> dcIdTenantMap) {
        // 获取数据中心信息
        DynamicObjectCollection dcs = DataCenterService.get(dcIds);
        if (dcs.isEmpty()) {
            return;
        }
        for (DynamicObject dc : dcs) {
            dcIdDcMap.put(dc.getLong("id"), dc);
        }

        // 按租户Id查询租户信息
        Set<Long> tenantIds = dcs.stream().map(dc -> dc.getLong("tenantid")).collect(Collectors.toSet());
        // The IN list is built from long ids joined with commas; it is non-empty because at least
        // one data center was loaded. FNUMBER is exposed as "billno".
        String sql = String.format("SELECT FID, FNUMBER, FNAME FROM T_MC_TENANTS WHERE FID IN (%s)",
            tenantIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        Map<Long, JSONObject> tenantMap = DB.query(DBRoute.basedata, sql, resultSet -> {
            // Fetch size is only an initial capacity hint.
            Map<Long, JSONObject> map = new HashMap<>(resultSet.getFetchSize());
            while (resultSet.next()) {
                JSONObject tenant = new JSONObject();
                long id = resultSet.getLong("FID");
                tenant.put("id", id);
                tenant.put("billno", resultSet.getString("FNUMBER"));
                tenant.put("name", resultSet.getString("FNAME"));
                map.put(id, tenant);
            }
            return map;
        });
        for (Long dcId : dcIds) {
            DynamicObject dc = dcIdDcMap.get(dcId);
            if (Objects.isNull(dc)) {
                continue;
            }
            // A data center whose tenant row is missing gets a null value, which later skips the
            // tenant fields.
            dcIdTenantMap.put(dcId, tenantMap.get(dc.getLong("tenantid")));
        }
    }

    // MC升级较为特殊，使用固定数据
    private static void setMcUpgradeRef(List<Long> dcIds, Map<Long, DynamicObject> dcIdDcMap,
        Map<Long, JSONObject> dcIdTenantMap) {
        // Placeholder objects with fixed number and name, stored only when the MC data center id
        // appears in "dc_info"; they overwrite entries from setCosmicUpgradeRef.
        if (!dcIds.contains(Constants.MC_SELF_DATACENTER_ID)) {
            return;
        }
        // New in-memory object that is never saved; the caller reads only its number and name.
        DynamicObject selfDc = BusinessDataServiceHelper.newDynamicObject(ENTITY_DC);
        selfDc.set("number", "mc-self-dataCenter");
        selfDc.set("name", "MC自身数据中心");
        dcIdDcMap.put(Constants.MC_SELF_DATACENTER_ID, selfDc);

        JSONObject selfTenant = new JSONObject();
        selfTenant.put("billno", "mc-self-tenant");
        selfTenant.put("name", "MC自身租户");
        dcIdTenantMap.put(Constants.MC_SELF_DATACENTER_ID, selfTenant);
    }

    /**
     * 查询升级任务日志
     *
     * @param updateId
     * @param processCode
     * @return
     */
    public static List<JSONObject> getDCUpdateLogs(Long updateId, String processCode) {
        // Returns every log row of the run, or only rows with this process code when the code is
        // non-null and not DATACNETER_UPDATE.
        StringBuilder sql = new StringBuilder(
            "SELECT FID, FEXCUTENUMBER, FPROGRESS, FDATACENTERID, FSTATE, FSCRIPTNAME, FFINISHTIME, FSTARTTIME "
                + "FROM T_MC_UPDATACENTERLOG WHERE FEXCUTENUMBER = ?");
        Object[] params = new Object[] {updateId};
        if (Objects.nonNull(processCode)
            && !ProcessCode.DATACNETER_UPDATE.getProcessCode().equals(processCode)) {
            sql.append(" AND FPROCESSCODE = ?");
            // The parameter array is replaced so its values match the two placeholders in order.
            params = new Object[] {updateId, processCode};
        }
        return DB.query(DBRoute.basedata, sql.toString(), params, resultSet -> {
            List<JSONObject> rs = new ArrayList<>(resultSet.getFetchSize());
            while (resultSet.next()) {
                JSONObject data = new JSONObject();
                data.put("id", resultSet.getLong("FID"));
                data.put("excutenumber", resultSet.getLong("FEXCUTENUMBER"));
                data.put("progress", resultSet.getString("FPROGRESS"));
                data.put("datacenterid", resultSet.getLong("FDATACENTERID"));
                data.put("state", resultSet.getString("FSTATE"));
                data.put("scriptname", resultSet.getString("FSCRIPTNAME"));
                data.put("finishtime", resultSet.getDate("FFINISHTIME"));
                data.put("starttime", resultSet.getDate("FSTARTTIME"));
                rs.add(data);
            }
            return rs;
        });
    }

    /**
     * True when any segment's processCode resolves to a ProcessCode that reports isDcUpdate;
     * unknown codes are skipped, and "info" must be present.
     */
    public static boolean hasDcUpdate(JSONObject statusLog) {
        JSONArray infoList = statusLog.getJSONArray(STATUS_LOG_INFO);
        for (Object o : infoList) {
            JSONObject info = (JSONObject)o;
            ProcessCode processCode = ProcessCode.get(info.getString("processCode"));
            if (Objects.isNull(processCode) || !processCode.isDcUpdate()) {
                continue;
            }
            return true;
        }
        return false;
    }
}
