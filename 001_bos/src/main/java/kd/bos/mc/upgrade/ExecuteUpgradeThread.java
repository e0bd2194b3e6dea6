/*
 * Runs one upgrade of an environment on a worker thread as an ordered series of segments. The
 * constructor gathers the parameters and loads or creates the status record. execute() first
 * evaluates the isExec* predicates and registers each chosen segment with processInit, then builds
 * and saves the status log and counts down the latch so the triggering thread can continue. It
 * then runs the segments in a fixed order, each bracketed by preProcess and updateProcessStatus,
 * which share the current segment through process_obj and start_time. A finally block releases the
 * locks, clears the context and does the follow-up recording and reporting.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.monitor.Monitor;
import kd.bos.mc.resource.RouteKeyListPlugin;
import kd.bos.mc.sec.UpgradeResourceScanRunner;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.gray.GrayVersionService;
import kd.bos.mc.upgrade.gray.GrayingAppGroupProcessor;
import kd.bos.mc.upgrade.restart.PromptRestartService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.ConfigUpdater;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.DataReportUtils;
import kd.bos.mc.utils.ExecutorFactory;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;

/**
 * Each instance holds mutable per-run state (segment list, current segment, counters, lock flags),
 * so it serves exactly one upgrade run; run() delegates to execute() and reports failures that
 * happen before the latch is released through getStartError.
 */
public class ExecuteUpgradeThread implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(ExecuteUpgradeThread.class);

    /**
     * Distributed lock handed in by the caller; execute releases it either in the no-segment early
     * exit or in its finally block.
     */
    private DLock lock;
    /**
     * Latch the triggering thread waits on. It is counted down when no segment applies, after the
     * status log save is attempted, or by run() when execute throws before either of those.
     */
    private CountDownLatch cdWait;
    /** 触发升级前（初始化各步骤时）的异常 */
    private Exception startError;
    private Environment environment;
    private PatchInfo patchInfo;
    private Long envId;
    /**
     * True when this run resumes after a restart. Together with a non-null statusLogs it reloads
     * the saved status record; it also disables the appstore, static resource and self-restart
     * segments.
     */
    private boolean isAfterRestart;
    /**
     * Status log saved by an earlier run; when non-null it replaces the freshly built status in
     * initStatusLog.
     */
    private JSONObject statusLogs;
    /**
     * Per-unit switches keyed by "mc.upgrade.*" names; each value is passed to
     * UpgradeUtil.needToExecute by the predicates below.
     */
    private Map<String, String> executeUnitMap;

    /**
     * In-memory status log written to the record's statuslog field; holds overall progress,
     * eachSegProgress, segment list ("info") and version details.
     */
    private JSONObject status;

    /**
     * Epoch millis when the run started; repairSelfRestartState replaces it with the saved
     * startTime so the total duration spans a restart.
     */
    private Long startTimestamp;

    private Long updateId;

    /**
     * Segment objects in registration order, which is also execution order; stored in status under
     * "info" for fresh runs.
     */
    private JSONArray allProcess = new JSONArray();

    /**
     * Detail steps per process code, filled by processInit and handed to MainUpgradeContext so
     * segment code and this class work on the same step objects.
     */
    private Map<String, JSONObject> allSteps = new ConcurrentHashMap<>(0);

    /**
     * The mc_upgrade_status record for this updateId, saved once after the status log is built.
     */
    private DynamicObject updateStatus;
    /**
     * Loaded only when the environment's getIsusekdcloud flag is set; used only by lockCluster and
     * unlockCluster.
     */
    private HashMap<String, KdCloudOperationInfo> kdcloudOperations;

    /**
     * Start time and object of the segment currently running, set by preProcess and read by
     * updateProcessStatus and the outer catch; both stay null until the first segment starts.
     */
    private Long start_time = null;
    private JSONObject process_obj = null;
    /**
     * Set by any failed segment; decides the final log text and whether first-version records,
     * resource sync and route updates run.
     */
    private boolean hasProcessFailed = false;
    /**
     * Maximum cluster lock time in seconds, passed to lockCluster; log messages show it in minutes
     * (3600 / 60 = 60).
     */
    private int maxLockTime = 60 * 60;
    /**
     * True only after lockCluster succeeded and until unlockCluster succeeds; the finally block
     * logs a warning if it is still set.
     */
    private boolean isNeedUnlock = false;
    private UpgradeParam upgradeParam;
    private UpgradeStateSender upgradeStateSender;
    private ConfigUpdater configUpdater;
    private boolean isLightDev = CommonUtils.isLightWeightDeploy();
    /**
     * Whether restarts go through the monitor platform; computed in the constructor and false when
     * there is no monitor, on cloud environments, or on any error.
     */
    private boolean useMonitorRestart;

    /**
     * Captures parameters, prepares the status record and decides useMonitorRestart. The same
     * updateId is used for the record, the config updater and every log written later.
     */
    public ExecuteUpgradeThread(UpgradeParam upgradeParam, DLock lock, CountDownLatch cdWait, Long updateId,
                                boolean isAfterRestart, JSONObject statusLogs) {
        this.upgradeParam = upgradeParam;
        this.lock = lock;
        this.cdWait = cdWait;
        patchInfo = upgradeParam.getPatchInfo();
        environment = upgradeParam.getEnvironment();
        envId = upgradeParam.getEnvId();
        this.isAfterRestart = isAfterRestart;
        this.statusLogs = statusLogs;
        executeUnitMap = upgradeParam.getExecSteps();
        status = new JSONObject();
        // Changes the default time zone for the whole JVM, so every later default Date/Calendar
        // formatting in the process uses GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        startTimestamp = Calendar.getInstance().getTime().getTime();
        this.updateId = updateId;
        // Cloud operation info is loaded only for cloud environments, matching the early return in
        // lockCluster.
        if (environment.getIsusekdcloud()) {
            this.kdcloudOperations =
                    KdCloudOperationService.getKdCloudOperationService().loadKdCloudOperationsInfo(environment);
        }
        // Resuming with a saved log reloads the existing record so its stored fields are kept;
        // otherwise a new record is created with the given id.
        if (isAfterRestart && statusLogs != null) {
            updateStatus =
                    BusinessDataServiceHelper.loadSingle(this.updateId, "mc_upgrade_status");
        } else {
            updateStatus =
                    BusinessDataServiceHelper.newDynamicObject("mc_upgrade_status");
            updateStatus.set("id", this.updateId);
        }
        // The state sender exists only outside the MC environment; later calls to it check for
        // null as well.
        if (!isMCEnv()) {
            upgradeStateSender = new UpgradeStateSender(envId);
        }

        // envid and createtime are set on both paths, so a resumed record also gets this run's
        // construction time as createtime.
        updateStatus.set("envid", environment.getId());
        updateStatus.set("createtime", new Date(startTimestamp));

        // Built for every run; its config list decides whether the common config segment is
        // chosen.
        this.configUpdater = new ConfigUpdater(this.envId, this.updateId, patchInfo.getVer());

        // 校验是否可以使用监控平台的重启方式，若不是监控平台实例，默认为false
        try {
            // Only non-cloud environments with a monitor are checked; any exception from the
            // checks is logged and leaves useMonitorRestart false.
            Monitor monitor = environment.getMonitor();
            if (monitor != null && !environment.getIsusekdcloud()) {
                monitor.isConnectable();
                useMonitorRestart = monitor.isRunningInsideContainer();
            }
        } catch (Exception e) {
            LOGGER.error("validate monitor config error.", e);
            useMonitorRestart = false;
        }
    }

    /**
     * Fills the context returned by MainUpgradeContext.get() with what the segments need,
     * including the allSteps map; SegmentFactory is built from this context, and execute removes
     * it in its finally block.
     */
    private void createUpgradeContext() {
        MainUpgradeContext upgradeContext = MainUpgradeContext.get();
        upgradeContext.setEnvironment(environment);
        upgradeContext.setPatchInfo(patchInfo);
        upgradeContext.setUpdateId(updateId);
        upgradeContext.setAllSteps(allSteps);
    }

    /**
     * Base predicate for most restart and jar segments: the appstore unit is enabled, the patch
     * carries jar zips, and this is not a post-restart resume.
     */
    private boolean isExecAppstoreUpdate() {

        boolean sysIsUpgradeAppstore =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.appstore"));
        return sysIsUpgradeAppstore
                && CollectionUtils.isNotEmpty(patchInfo.getJarZips())
                && !isAfterRestart;
    }

    private boolean isExecJarHotSwap() {
        if (!isExecAppstoreUpdate()) {
            return false;
        }
        if ("kingdee".equals(patchInfo.getIsv())) {
            return false;
        }
        boolean isNeed = UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.jarhotswap"));

        boolean isValidAppStoreUrl = environment.getAppstore_machine_url().startsWith("http");

        return isNeed && isValidAppStoreUrl;
    }

    /**
     * Static resources are updated only when the unit is enabled, the patch has static resource
     * entries, and this is not a post-restart resume.
     */
    private boolean isExecStaticRsUpdate() {

        boolean sysIsUpgradeStaticResource =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.staticresource"));
        return sysIsUpgradeStaticResource
                && MapUtils.isNotEmpty(patchInfo.getStaticRs())
                && !isAfterRestart;
    }

    /**
     * Automatic restart: restart requested and either a cloud environment or a monitor running
     * inside a container. Because isExecTipRestart requires neither, at most one of the two
     * restart segments is chosen.
     */
    private boolean isExecEnvRestart() {

        boolean sysIsUpgradeClusterRestart =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.clusterrestart"));

        return sysIsUpgradeClusterRestart
                && upgradeParam.isRestartEnv() && (environment.getIsusekdcloud()
                || useMonitorRestart)
                && isExecAppstoreUpdate();
    }

    /**
     * Prompted restart for environments that cannot be restarted automatically; never in the MC
     * environment and never for API-triggered upgrades.
     */
    private boolean isExecTipRestart() {

        boolean sysIsUpgradeClusterRestart =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.clusterrestart"));

        return sysIsUpgradeClusterRestart && (upgradeParam.isRestartEnv() && !environment.getIsusekdcloud() && !useMonitorRestart)
                && isExecAppstoreUpdate()
                && !isMCEnv()
                && !upgradeParam.isFromApi();
    }

    /**
     * Self-restart of the MC environment itself. Since the meta and pre-install predicates require
     * a non-MC environment, only isExecDCUpdate can make the last clause true here. A completed
     * self-restart or a resumed run suppresses it, which prevents restart loops.
     */
    private boolean isExecSelfRestart() {
        boolean sysIsUpgradeClusterRestart =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.clusterrestart"));

        return sysIsUpgradeClusterRestart && !isLightDev && (isExecAppstoreUpdate() && isMCEnv() &&
                !upgradeParam.isFromApi()) && !FlowControl.isIsCompleteSelfRestart()
                && !isAfterRestart && (isExecDCUpdate() || isExecMetaSchemaUpdate() || isExecPreInsDataUpdate());
    }

    /**
     * Base predicate for all datacenter segments: unit enabled and the patch has DM entries.
     */
    private boolean isExecDCUpdate() {
        boolean sysIsUpgradeDatacenter =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.datacenter"));

        return sysIsUpgradeDatacenter && CollectionUtils.isNotEmpty(patchInfo.getDms());
    }

    /**
     * Split mode schema segment: only outside the MC environment, when the environment uses split
     * DC updates and the model is ALL or META.
     */
    private boolean isExecMetaSchemaUpdate() {
        UpgradeModel upgradeModel = upgradeParam.getUpgradeModel();
        return isExecDCUpdate() && (upgradeModel == UpgradeModel.ALL || upgradeModel == UpgradeModel.META) &&
                !isMCEnv() && UpgradeUtil.isSplitDCUpdate(envId);
    }

    /**
     * Split mode pre-install data segment: same conditions as the schema segment but for model ALL
     * or PRE_INS_DATA; with ALL both split segments run.
     */
    private boolean isExecPreInsDataUpdate() {
        UpgradeModel upgradeModel = upgradeParam.getUpgradeModel();
        return isExecDCUpdate() && (upgradeModel == UpgradeModel.ALL || upgradeModel == UpgradeModel.PRE_INS_DATA) &&
                !isMCEnv() && UpgradeUtil.isSplitDCUpdate(envId);
    }

    /**
     * Metadata rebuild after the DC update. isRebuildStep is true whenever the patch has DMs, even
     * if the datacenter unit is off. The rebuild is skipped when rebuild is disabled, in the MC
     * environment, or for the PRE_INS_DATA model.
     */
    private boolean isExecDispatchAfterDCUpdateAPI() {
        boolean isRebuildMeta =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.metadata"));
        boolean isRebuildStep = isExecMetaSchemaUpdate() || isExecStandardDCUpdate() || CollectionUtils.isNotEmpty(patchInfo.getDms());
        return isRebuildStep && isRebuildMeta &&
                !UpgradeUtil.isDisableRebuild(envId) && !isMCEnv() &&
                upgradeParam.getUpgradeModel() != UpgradeModel.PRE_INS_DATA;
    }

    /**
     * Non-split DC update, used in the MC environment or when split mode is off; it therefore
     * never runs together with the schema or pre-install segments.
     */
    private boolean isExecStandardDCUpdate() {
        return isExecDCUpdate() && (isMCEnv() || !UpgradeUtil.isSplitDCUpdate(envId));
    }

    /**
     * Common config update exists only for the MC environment and only when the updater produced a
     * config list.
     */
    private boolean isExecCommonConfUpdate() {
        boolean isExecCommonConfUpdate =
                UpgradeUtil.needToExecute(executeUnitMap.get("mc.upgrade.commonconf"));

        return isMCEnv() && isExecCommonConfUpdate && Objects.nonNull(configUpdater.getConfigList());
    }

    /**
     * Uses equals on the Long, so a null envId simply yields false.
     */
    private boolean isMCEnv() {
        return Constants.MC_SELF_ENV_ID.equals(envId);
    }

    /**
     * Maps each product number to the display name from the datacenter holding its lowest version.
     * The first datacenter seen wins ties. Example: DC A has p1 "2.0" named "A2" and DC B has p1
     * "1.5" named "B1"; compareVersion("2.0","1.5") > 0, so p1 maps to "B1".
     */
    private Map<String, String> getSrcDisplayName(List<DataCenter> dataCenters) {
        Map<String, String> res = new HashMap<>();
        Map<String, String> minVer = new HashMap<>();
        for (DataCenter dataCenter : dataCenters) {
            Map<String, String> versions = dataCenter.getVersions();
            for (Map.Entry<String, String> entry : versions.entrySet()) {
                minVer.putIfAbsent(entry.getKey(), entry.getValue());
                res.putIfAbsent(entry.getKey(), dataCenter.getDisplayName().get(entry.getKey()));
                if (Tools.compareVersion(minVer.get(entry.getKey()), entry.getValue()) > 0) {
                    minVer.put(entry.getKey(), entry.getValue());
                    res.put(entry.getKey(), dataCenter.getDisplayName().get(entry.getKey()));
                }
            }
        }
        return res;
    }

    /**
     * Same minimum search as getSrcDisplayName but returns the versions; with A at "2.0" and B at
     * "1.5", p1 maps to "1.5".
     */
    private Map<String, String> getSrcVersion(List<DataCenter> dataCenters) {
        Map<String, String> res = new HashMap<>();
        for (DataCenter dataCenter : dataCenters) {
            Map<String, String> versions = dataCenter.getVersions();
            for (Map.Entry<String, String> entry : versions.entrySet()) {
                res.putIfAbsent(entry.getKey(), entry.getValue());
                if (Tools.compareVersion(res.get(entry.getKey()), entry.getValue()) > 0) {
                    res.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return res;
    }

    /**
     * Builds the pipe-joined product, version and display name strings. Each product adds exactly
     * one entry to every list, so the lists stay aligned by position in the product map's
     * iteration order.
     */
    private void initStatusLogProductVer() {
        List<String> srcVersions = new ArrayList<>();
        List<String> desVersions = new ArrayList<>();
        List<String> srcDisplayName = new ArrayList<>();
        List<String> dstDisplayName = new ArrayList<>();
        List<String> products = new ArrayList<>();
        List<String> productNumbers = new ArrayList<>();

        Map<String, String> productVersions = getSrcVersion(patchInfo.getDataCenters());
        Map<String, String> productDisplayName = getSrcDisplayName(patchInfo.getDataCenters());

        patchInfo.getProductInfo().forEach((k, productInfo) -> {
            desVersions.add(productInfo.getVersion());
            dstDisplayName.add(productInfo.getDisplayName());
            products.add(productInfo.getName());
            productNumbers.add(productInfo.getNumber());

            // The keys are unique, so this set has zero or one element; zero means no datacenter
            // reports the product and "unknown" is used. Example: p1 at 1.0 and p2 unreported give
            // srcVersion "1.0|unknown".
            Set<String> numbers = productVersions.keySet().stream()
                    .filter(number -> productInfo.getNumber().equals(number)).collect(Collectors.toSet());
            if (numbers.isEmpty()) {
                srcVersions.add("unknown");
            } else {
                numbers.forEach(number -> srcVersions.add(productVersions.get(number)));
            }

            Set<String> collect = productDisplayName.keySet().stream()
                    .filter(number -> productInfo.getNumber().equals(number)).collect(Collectors.toSet());
            if (!collect.isEmpty()) {
                collect.forEach(number -> srcDisplayName.add(productDisplayName.get(number)));
            } else {
                srcDisplayName.add("unknown");
            }
        });

        String srcVersionStr = String.join("|", srcVersions);
        String dstVersionStr = String.join("|", desVersions);
        String productsNameStr = String.join("|", products);

        // The MC environment reports its own running version as the source instead of the
        // per-product values.
        if (isMCEnv()) {
            srcVersionStr = MCVersionUtils.getMcVersion();
        }

        status.put("srcVersion", srcVersionStr);
        status.put("dstVersion", dstVersionStr);
        status.put("displaySrcVersion", isMCEnv() ? MCVersionUtils.getMcVersion() : String.join("|", srcDisplayName));
        status.put("displayDstVersion", String.join("|", dstDisplayName));
        status.put("products", productsNameStr);
        status.put("productNumbers", String.join("|", productNumbers));

    }

    /**
     * Records datacenter ids in the status. A null or empty datacenter list leaves "dcIds" unset
     * and writes no DM logs.
     */
    private void initStatusLogDCIds() {
        List<DataCenter> dcs = patchInfo.getDataCenters();
        if (Objects.isNull(dcs) || dcs.isEmpty()) {
            return;
        }
        List<Long> datacenterIds = dcs.stream().map(DataCenter::getCenterId).collect(Collectors.toList());
        status.put("dcIds", datacenterIds);
        // 维护升级日志 & 没有调度中心的
        if (envId.longValue() != 0L) {
            initStatusLogDms(datacenterIds);
        }
    }

    /**
     * Writes one mc_update_dm_log row per datacenter and product pair, saved in one batch; 2
     * datacenters and 3 products give 6 rows.
     */
    private void initStatusLogDms(List<Long> datacenterIds) {
        if (datacenterIds == null || datacenterIds.isEmpty()) {
            return;
        }
        List<DynamicObject> dmLogs = new ArrayList<>();
        // 补丁包和调度中心信息无法关联，故这里只能关联所有产品
        for (long datacenterId : datacenterIds) {
            for (Map.Entry<String, ProductInfo> entry : patchInfo.getProductInfo().entrySet()) {
                ProductInfo productInfo = entry.getValue();
                DynamicObject dmLog = BusinessDataServiceHelper.newDynamicObject("mc_update_dm_log");
                dmLog.set("updateid", updateId);
                dmLog.set("product", productInfo.getNumber());
                dmLog.set("createtime", new Date(startTimestamp));
                dmLog.set("datacenterid", datacenterId);
                dmLog.set("version", productInfo.getVersion());
                dmLogs.add(dmLog);
            }
        }
        if (!dmLogs.isEmpty()) {
            SaveServiceHelper.save(dmLogs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Resumed runs reuse the saved log and only repair the self-restart segment; fresh runs build
     * all fields. eachSegProgress is the full progress divided by the segment count, rounded down;
     * with a full value of 100 and 3 segments it would be 33.
     */
    private void initStatusLog(int segCount, String upgradeType) {

        if (Objects.nonNull(statusLogs)) {
            status = statusLogs;
            repairSelfRestartState();
            return;
        }

        initStatusLogProductVer();
        initStatusLogDCIds();

        status.put("process", 0);
        status.put("info", allProcess);

        status.put("stat", "updating");
        status.put("updateId", updateId);
        status.put("startTime", startTimestamp);
        status.put("consumingTimeTotal", 0);
        status.put("envName", environment.getName());
        status.put("envNum", environment.getEnvNumber());
        status.put("isv", patchInfo.getIsv());
        status.put("isStandard", patchInfo.isStandard());
        status.put("eachSegProgress", Math.round(Math
                .floor(UpgradeUtil.UPGRADE_FULL_PROGRESS / segCount)));
        status.put("upgradeType", upgradeType);

        String xmlPath = patchInfo.getXmlPath();
        if (StringUtils.isNotEmpty(xmlPath)) {
            status.put("xmlPath", xmlPath);
        }

        status.put("sep", patchInfo.isSep());

    }

    /**
     * After a self-restart, restores the original start time and marks the SELF_RESTART segment
     * successful, with its duration measured from its saved processStartTime to now. Any exception
     * from missing or malformed fields is swallowed, leaving the log as loaded.
     */
    private void repairSelfRestartState() {
        try {
            startTimestamp = status.getLong("startTime");
            JSONArray info = status.getJSONArray("info");
            for (Object o : info) {
                JSONObject seg = (JSONObject) o;
                if (ProcessCode.SELF_RESTART.getProcessCode().equals(seg.getString("processCode"))) {
                    Long processStartTime = seg.getLong("processStartTime");
                    // 标记 自重启 完成
                    seg.put("status", UpgradeStatus.SUCCESS.getStatus());
                    seg.put("consumingTime", new Date().getTime() - processStartTime);
                }
            }
        } catch (Exception ignored) {

        }
    }


    /**
     * Non-null only when run() caught a RuntimeException before the latch was released; read by
     * the triggering thread after it wakes.
     */
    public Exception getStartError() {
        return startError;
    }

    /**
     * Only RuntimeExceptions are intercepted. Before the latch opens they are handed to the
     * waiting thread; after that they are rethrown, because the trigger has already moved on.
     */
    @Override
    public void run() {
        try {
            execute();
        } catch (RuntimeException e) {
            // 升级尚未触发：唤醒升级触发线程，由它解锁并报错
            if (cdWait.getCount() > 0) {
                LOGGER.error("升级触发失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                startError = e;
                cdWait.countDown();
                return;
            }
            throw e;
        }
    }

    /**
     * Plans the segments, saves the status log, releases the triggering thread, then runs each
     * chosen segment in a fixed order. The first hard failure ends the run; the finally block
     * always releases locks and does the follow-up work.
     */
    private void execute() {

        createUpgradeContext();
        JSONObject appstoreUpdate = null,
                jarHotSwap = null,
                staticResourse = null,
                envRestart = null,
                tipRestart = null,
                tipSelfRestart = null,
                metaSchemaUpdate = null,
                preInsDataUpdate = null,
                standardDCUpdate = null,
                afterDCUpgrade = null,
                commonConfUpdate = null;
        // Ends up holding the last DC segment started and is passed to the unlock and log helpers
        // in the finally block.
        JSONObject unlockJSON = new JSONObject();

        // All predicates are evaluated once before anything runs, so state changes during the run
        // (for example restart flags) do not alter the plan.
        boolean execAppStoreUpdate = isExecAppstoreUpdate();
        boolean execJarHotSwap = isExecJarHotSwap();
        boolean execStaticRsUpdate = isExecStaticRsUpdate();
        boolean execEnvRestart = isExecEnvRestart();
        boolean execTipRestart = isExecTipRestart();
        boolean execMetaSchemaUpdate = isExecMetaSchemaUpdate();
        boolean execPreInsDataUpdate = isExecPreInsDataUpdate();
        boolean execStandardDCUpdate = isExecStandardDCUpdate();
        boolean execSelfRestart = isExecSelfRestart();
        boolean needDispatchAfterDCUpgrade = isExecDispatchAfterDCUpdateAPI();
        boolean execCommonConfUpdate = isExecCommonConfUpdate();

        // Counts the chosen segments. It sets eachSegProgress, and as it is decremented it tells
        // updateProcessStatus when the last segment finishes. The percent argument is stored as
        // each segment's "percent" field.
        int segCount = 0;
        if (execAppStoreUpdate) {
            appstoreUpdate = new JSONObject();
            processInit(appstoreUpdate, ProcessCode.APPSTORE_UPDATE, 5);
            segCount++;
        }
        if (execJarHotSwap) {
            jarHotSwap = new JSONObject();
            processInit(jarHotSwap, ProcessCode.JAR_HOT_SWAP, 5);
            segCount++;
        }
        if (execStaticRsUpdate) {
            staticResourse = new JSONObject();
            processInit(staticResourse, ProcessCode.STATIC_RESOURCE, 10);
            segCount++;
        }
        if (execEnvRestart) {
            envRestart = new JSONObject();
            processInit(envRestart, ProcessCode.APPS_RESTART, 15);
            segCount++;
        }
        if (execTipRestart) {
            tipRestart = new JSONObject();
            processInit(tipRestart, ProcessCode.TIPS_RESTART, 15);
            segCount++;
        }

        if (execSelfRestart) {
            tipSelfRestart = new JSONObject();
            processInit(tipSelfRestart, ProcessCode.SELF_RESTART, 15);
            segCount++;
        }

        if (execMetaSchemaUpdate) {
            metaSchemaUpdate = new JSONObject();
            processInit(metaSchemaUpdate, ProcessCode.METE_SCHEMA_UPDATE, 70);
            segCount++;
        }

        if (execPreInsDataUpdate) {
            preInsDataUpdate = new JSONObject();
            processInit(preInsDataUpdate, ProcessCode.PRE_INS_DATA_UPDATE, 90);
            segCount++;
        }

        if (execStandardDCUpdate) {
            standardDCUpdate = new JSONObject();
            processInit(standardDCUpdate, ProcessCode.DATACNETER_UPDATE, 90);
            segCount++;
        }

        if (needDispatchAfterDCUpgrade) {
            afterDCUpgrade = new JSONObject();
            processInit(afterDCUpgrade, ProcessCode.AFTER_DC_UPDATE, 100);
            segCount++;
        }

        if (execCommonConfUpdate) {
            commonConfUpdate = new JSONObject();
            processInit(commonConfUpdate, ProcessCode.COMMON_CONF_UPDATE, 10);
            segCount++;
        }

        // 都不需要更新时，重置状态，并直接退出
        if (segCount == 0) {
            LOGGER.info("当前无升级步骤，取消升级");
            if (Objects.nonNull(lock)) {
                lock.unlock();
            }
            cdWait.countDown();
            return;
        }

        // The status log must be built and saved before the latch opens, so the triggering thread
        // can read the record once it wakes.
        initStatusLog(segCount, upgradeParam.getUpgradeType());
        try {
            updateStatus.set("statuslog", status.toJSONString());
            updateStatus.set("type", upgradeParam.getUpgradeType());
            UpdateService.saveUpgradeStatus(updateStatus);

        } catch (Exception e) {
            LOGGER.error("升级日志保存失败:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // Counting down in finally releases the triggering thread even if the save fails; from
            // here on errors no longer reach startError.
            cdWait.countDown();
            LOGGER.info("唤醒升级触发线程...");
        }

        // Built from the context filled by createUpgradeContext, so its segments share allSteps
        // and the other context data.
        SegmentFactory segmentFactory = new SegmentFactory(MainUpgradeContext.get());
        UpgradeLoggerHelper loggerHelper;
        try {
            //初始化，appstore
            if (execAppStoreUpdate) {
                preProcess(appstoreUpdate);
                if (!segmentFactory.appStoreUpdate().execute()) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }
            //appstore下载成功后，进行jar包热更新
            if (execJarHotSwap) {
                preProcess(jarHotSwap);
                // Steps may be absent if processInit found none for this code; the steps object is
                // passed to FlowControl so it can update step states.
                JSONObject steps = allSteps.get(ProcessCode.JAR_HOT_SWAP.getProcessCode());
                loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.JAR_HOT_SWAP);
                if (!FlowControl.getFlowControl().jarHotSwap(patchInfo.getEnvironment().getAppstore_machine_url(), patchInfo.getDataCenters(), patchInfo.getJarZips(), loggerHelper, steps)) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }
            //静态资源升级
            if (execStaticRsUpdate) {
                preProcess(staticResourse);
                JSONObject steps = allSteps.get(ProcessCode.STATIC_RESOURCE.getProcessCode());
                loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.STATIC_RESOURCE);
                //静态资源升级
                if (!FlowControl.getFlowControl().staticRsUpdate(patchInfo.getStaticRs(), environment, loggerHelper, steps)) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }
            //重启环境
            if (execEnvRestart) {
                preProcess(envRestart);
                if (!segmentFactory.callAndWaitRestartService(useMonitorRestart).execute()) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }
            //提示用户重启环境
            if (execTipRestart) {
                // The prompt service gets the "restartEnv" step so it can report progress of the
                // user-driven restart.
                preProcess(tipRestart);
                JSONObject steps = allSteps.get(ProcessCode.TIPS_RESTART.getProcessCode());
                JSONObject restartEnvStep = steps.getJSONObject("restartEnv");
                PromptRestartService promptRestartService = segmentFactory.promptRestartService(restartEnvStep);
                if (!promptRestartService.execute()) {
                    updateProcessStatus(false, true);
                    return;
                }
                updateProcessStatus(true, --segCount == 0);
            }
            boolean isRestart;

            LOGGER.info(String.format("need_selfRestart：%s", execSelfRestart));
            // Polls every 4 seconds until selfRestart reports true. An interrupt during sleep
            // reaches the outer catch, which marks this segment failed. A resumed run skips this
            // block and repairSelfRestartState marks the segment done.
            if (execSelfRestart) {
                isRestart = false;
                preProcess(tipSelfRestart);
                while (!isRestart) {
                    LOGGER.info("wait for restart");
                    Thread.sleep(4000L);
                    loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.SELF_RESTART);
                    isRestart = FlowControl.getFlowControl().selfRestart(loggerHelper);
                }
                updateProcessStatus(true, --segCount == 0);
            }

            boolean preInsDataSuccess = false;
            boolean dcUpdateSuccess = false;
            // Only the MC environment can skip DC work, when MCVersionUtils says the patch DM
            // version needs no update. The split segments never run there, so in practice this
            // affects the standard DC segment.
            boolean skipDcUpdating4MC = isMCEnv()
                    && MCVersionUtils.skipUpdating(patchInfo.getDmVersion(),
                    MCVersionUtils.getDmVersion());

            if (execMetaSchemaUpdate) {
                boolean isContinue = true;
                unlockJSON = metaSchemaUpdate;
                preProcess(metaSchemaUpdate);
                // A skipped segment is recorded as SKIP and still consumes one segment, keeping
                // segCount consistent.
                if (skipDcUpdating4MC) {
                    isContinue = false;
                    updateProcessStatus(true, --segCount == 0, true);
                }

                if (isContinue) {
                    // The cluster is locked before DC work; a failed lock only logs a warning and
                    // the update proceeds.
                    lockCluster(metaSchemaUpdate);
                    // Decremented before the long call so the success report can test segCount ==
                    // 0 to know whether this was the last segment.
                    segCount--;
                    // DM log rows must exist before datacenterUpdate, because initDmLog writes
                    // their ids back into the DM objects the update uses.
                    initDmLog(updateId, patchInfo.getDms(), ProcessCode.METE_SCHEMA_UPDATE.getProcessCode());

                    DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(updateId);
                    dcUpgradeParam.setUpgradeModel(UpgradeModel.META);
                    loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.METE_SCHEMA_UPDATE);
                    boolean schemaSuccess = FlowControl.getFlowControl()
                            .datacenterUpdate(dcUpgradeParam, loggerHelper);
                    if (!schemaSuccess) {
                        // Failure stops the run; the warning flag is read from the persisted state
                        // of this updateId.
                        updateProcessStatus(schemaSuccess, UpgradeUtil.hasWarningStatus(updateId), true, false);
                        return;
                    }

                    updateProcessStatus(schemaSuccess, UpgradeUtil.hasWarningStatus(updateId), segCount == 0, false);
                }
            }

            // Same flow as the schema segment, with the model forced to PRE_INS_DATA.
            if (execPreInsDataUpdate) {
                boolean isContinue = true;
                unlockJSON = preInsDataUpdate;
                preProcess(preInsDataUpdate);
                if (skipDcUpdating4MC) {
                    isContinue = false;
                    updateProcessStatus(true, --segCount == 0, true);
                }

                if (isContinue) {
                    lockCluster(preInsDataUpdate);
                    segCount--;
                    initDmLog(updateId, patchInfo.getDms(), ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode());
                    // preInsData
                    DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(updateId);
                    dcUpgradeParam.setUpgradeModel(UpgradeModel.PRE_INS_DATA);
                    loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.PRE_INS_DATA_UPDATE);
                    preInsDataSuccess = FlowControl.getFlowControl()
                            .datacenterUpdate(dcUpgradeParam, loggerHelper);
                    if (!preInsDataSuccess) {
                        updateProcessStatus(preInsDataSuccess, UpgradeUtil.hasWarningStatus(updateId), true, false);
                        return;
                    }

                    updateProcessStatus(preInsDataSuccess, UpgradeUtil.hasWarningStatus(updateId), segCount == 0, false);
                }
            }

            //调度中心升级
            if (execStandardDCUpdate) {
                // 标记升级开始
                if (!isMCEnv() && upgradeStateSender != null) {
                    upgradeStateSender.startUpdate();
                }
                boolean isContinue = true;
                unlockJSON = standardDCUpdate;
                preProcess(standardDCUpdate);
                if (skipDcUpdating4MC) {
                    isContinue = false;
                    updateProcessStatus(true, --segCount == 0, true);
                }

                if (isContinue) {
                    lockCluster(standardDCUpdate);
                    segCount--;
                    initDmLog(updateId, patchInfo.getDms(), ProcessCode.DATACNETER_UPDATE.getProcessCode());
                    // 调用调度器升级

                    DCUpgradeParam dcUpgradeParam = upgradeParam.genDcUpgradeParam(updateId);

                    loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.DATACNETER_UPDATE);
                    dcUpdateSuccess = FlowControl.getFlowControl()
                            .datacenterUpdate(dcUpgradeParam, loggerHelper);
                    if (!dcUpdateSuccess) {
                        updateProcessStatus(dcUpdateSuccess, UpgradeUtil.hasWarningStatus(updateId), true, false);
                        return;
                    }
                    //灰度升级，灰度信息记录及灰区注册消息广播
                    if (upgradeParam.isGrayUpgrade()) {

                        try {
                            String displayDatacenters = DataCenterService.
                                    getDataCenterNameWithTenantPrefix(Arrays.asList(upgradeParam.
                                            getUpgradeDc().split(",")));

                            //灰度信息保存；
                            GrayVersionService.saveGrayVersion(envId, updateId, displayDatacenters,
                                    upgradeParam.isAllAppGray(),
                                    upgradeParam.getUpgradeDc(),
                                    patchInfo.getFirstProductInfo());

                            //处理灰区应用组
                            GrayingAppGroupProcessor grayingAppGroupProcessor = new GrayingAppGroupProcessor(new DefaultZookeeperSender(envId));
                            grayingAppGroupProcessor.deployGrayingAppGroup();
                        } catch (Exception e) {
                            LOGGER.error("process graying info error", e);
                        }
                    }

                    updateProcessStatus(dcUpdateSuccess, UpgradeUtil.hasWarningStatus(updateId), segCount == 0, false);
                    // The MC environment refreshes its permission signal after its own DC update.
                    if (isMCEnv()) {
                        UserUtils.refreshPermSignal();
                    }
                }
            }
            //调度中心升级后处理：重建元数据
            if (needDispatchAfterDCUpgrade) {
                preProcess(afterDCUpgrade);
                segCount--;
                long start = TimeServiceHelper.getTimeStamp();
                JSONObject steps = allSteps.get(ProcessCode.AFTER_DC_UPDATE.getProcessCode());
                JSONObject rebuildMetadataStep = steps.getJSONObject("rebuildMetadata");
                // 更新处理步骤
                UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.AFTER_DC_UPDATE.getProcessCode(), "rebuildMetadata",
                        rebuildMetadataStep, 1);
                boolean rebuildRes = FlowControl.getFlowControl().afterDCUpgrade(upgradeParam, patchInfo,
                        updateId, envId);
                if (rebuildRes) {
                    UpgradeSteps.updateSuccessStep(updateId, ProcessCode.AFTER_DC_UPDATE.getProcessCode(), "rebuildMetadata",
                            rebuildMetadataStep, TimeServiceHelper.getTimeStamp() - start);
                } else {
                    UpgradeSteps.updateFailedStep(updateId, ProcessCode.AFTER_DC_UPDATE.getProcessCode(), "rebuildMetadata",
                            rebuildMetadataStep, TimeServiceHelper.getTimeStamp() - start);
                }
                updateProcessStatus(rebuildRes, segCount == 0);
            }

            //公共配置更新
            if (execCommonConfUpdate) {
                preProcess(commonConfUpdate);
                segCount--;
                boolean commonConfUpdateRes = configUpdater.run();
                updateProcessStatus(commonConfUpdateRes, segCount == 0);
            }
            // 还原服务重启状态
            if (isAfterRestart) {
                FlowControl.setIsCompleteRestart(false);
            }

            // Reached only when no segment returned early and no exception escaped; early returns
            // skip this audit log entry.
            Tools.addLog("mc_update_choice", "升级",
                    String.format("升级结果：%s,升级ID为%s", hasProcessFailed ? "升级失败" : "升级成功", updateId));
        } catch (Exception e) {
            LOGGER.error("upgrade main thread error.", e);
            // Only marks a failure if some segment had started; before that there is no current
            // segment to update.
            if (process_obj != null && start_time != null) {
                updateProcessStatus(false, true);
            }
        } finally {
            // Finally order: release the distributed lock, clear the context, unlock the cluster,
            // warn if still locked, end the state report, then record and report.
            if (lock != null) {
                lock.unlock();
            }

            MainUpgradeContext.remove();

            try {
                unlockCluster(unlockJSON);
            } catch (Exception e) {
                LOGGER.error(String.format("unlockCluster error：%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
            }

            // Still set here means the cluster unlock failed or threw, so a warning about waiting
            // for the automatic unlock is logged.
            if (isNeedUnlock) {
                logSomething(unlockJSON,
                        String.format("金蝶云平台解锁苍穹集群失败(clusterName=%s),最大锁定时长为%d分钟,等待自动解锁",
                                environment.getEnvNumber(), maxLockTime / 60));
            }

            if (!isMCEnv() && upgradeStateSender != null) {
                upgradeStateSender.endUpdate();
            }
            // 数据上报事件
            List<String> events = new ArrayList<>(8);
            events.add("tenant_set");
            events.add("dc_set");
            events.add("patch_init");
            events.add("patch_upgrade");

            // Tenants of this cluster drive both first-version records and the data-report
            // decision.
            List<Long> tenantIds = TenantService.getTenantIDByClusterID(envId);

            // 升级失败时不记录首次升级信息
            if (!hasProcessFailed) {
                /*
                 * 补丁统计日志
                 */
                firstRecord(tenantIds, patchInfo.getProductInfo());
                if (!kd.bos.mc.utils.CommonUtils.isDevFeature()) {
                    // 同步开发资源
                    ExecutorFactory.executeDevelopResourceSynchronize(envId, new UpgradeResourceScanRunner(envId,
                            execAppStoreUpdate, execStaticRsUpdate));
                }
                // 更新 MC 环境的路由
                if (isMCEnv()) {
                    try {
                        RouteKeyListPlugin routeKeyListPlugin = new RouteKeyListPlugin();
                        routeKeyListPlugin.updateRouteKeys();
                    } catch (Throwable e) {
                        LOGGER.error("update route keys error.{}", e.getMessage());
                    }
                }
            }
            // 上报升级数据
            boolean isCluster = !isMCEnv();
            if (isCluster && DataReportUtils.isReport(tenantIds)) {

                // Reads the datacenter ids written by initStatusLogDCIds.
                Long[] dcs = status.getJSONArray("dcIds").toArray(new Long[0]);
                DataReportPoster dataReportPoster =
                        new DataReportPoster(events, envId,
                                dcs,
                                null, status, patchInfo, null);
                if (dataReportPoster.isAvailable()) {
                    ThreadPools.executeOnceIncludeRequestContext("DataReport-" + updateId, dataReportPoster);
                }
            }
        }
    }

    /**
     * Creates a segment entry in UNKNOWN status with zero time. Detail steps are attached, and
     * registered in allSteps under the process code, only when getDetailSteps returns a non-empty
     * object. Entries are appended in call order.
     */
    private void processInit(JSONObject process, ProcessCode processCode, int percent) {
        process.put("description", processCode.getDescription());
        String code = processCode.getProcessCode();
        process.put("processCode", code);
        process.put("status", UpgradeStatus.UNKNOWN.getStatus());
        process.put("consumingTime", 0);
        process.put("percent", percent);
        JSONObject steps = UpgradeSteps.getDetailSteps(code, environment, patchInfo);
        if (steps != null && !steps.isEmpty()) {
            process.put("steps", steps);
            process.put("process", 0);
            allSteps.put(code, steps);
        }

        allProcess.add(process);
    }

    /**
     * Marks the segment updating in memory and in storage, and records it as the current segment.
     * It must run before updateProcessStatus for that segment, which reads process_obj and
     * start_time.
     */
    private void preProcess(JSONObject process) {
        process.put("status", UpgradeStatus.UPDATING.getStatus());
        start_time = new Date().getTime();
        process_obj = process;
        JSONObject processParams = new JSONObject();
        processParams.put("status", UpgradeStatus.UPDATING.getStatus());
        processParams.put("processStartTime", start_time);
        UpdateService.updateProcessInfo(updateId, process_obj.getString("processCode"), processParams, null);
    }

    /**
     * Shorthand for a non-skipped, non-warning result.
     */
    private void updateProcessStatus(boolean isSuccess, boolean isStopUpdating) {
        updateProcessStatus(isSuccess, isStopUpdating, false);
    }

    private void updateProcessStatus(boolean isSuccess, boolean isStopUpdating, boolean isSkip) {
        updateProcessStatus(isSuccess, false, isStopUpdating, isSkip);
    }

    /**
     * Status precedence is skip, then success or warning, then failed; only failure sets
     * hasProcessFailed. Progress grows by eachSegProgress and is capped at 99 so only the final
     * stop call writes full progress. Were UPGRADE_FULL_PROGRESS 100 with one segment adding 100,
     * the stored value would be 99.
     */
    private void updateProcessStatus(boolean isSuccess, boolean isWarning, boolean isStopUpdating, boolean isSkip) {
        UpgradeStatus processStatus;
        if (isSkip) {
            processStatus = UpgradeStatus.SKIP;
            process_obj.put("status", UpgradeStatus.SKIP.getStatus());
        } else if (isSuccess) {
            processStatus = isWarning ? UpgradeStatus.WARNING : UpgradeStatus.SUCCESS;
            process_obj.put("status",
                    isWarning ? UpgradeStatus.WARNING.getStatus() : UpgradeStatus.SUCCESS.getStatus());
        } else {
            processStatus = UpgradeStatus.FAILED;
            process_obj.put("status", UpgradeStatus.FAILED.getStatus());
            this.hasProcessFailed = true;
        }
        process_obj.put("consumingTime", Calendar.getInstance().getTime().getTime() - start_time);
        long process = Long.parseLong(status.get("process").toString());
        process += Long.parseLong(status.get("eachSegProgress").toString());
        if (process >= UpgradeUtil.UPGRADE_FULL_PROGRESS) {
            process = 99;
        }
        status.put("process", process);
        JSONObject params = new JSONObject();
        String processCode = process_obj.getString("processCode");
        params.put("steps", allSteps.get(processCode));
        params.put("status", processStatus.getStatus());
        params.put("consumingTime", System.currentTimeMillis() - start_time);
        // Segments in a finished state (per UpgradeStatus.getFinishStatus) get their own progress
        // set to full.
        if (UpgradeStatus.getFinishStatus().contains(processStatus.getStatus())) {
            params.put("process", UpgradeUtil.UPGRADE_FULL_PROGRESS);
        }
        UpdateService.updateProcessInfo(updateId, processCode, params, process);

        // The overall result comes from UpgradeUtil.isAllSegSuccess for this updateId, not from
        // hasProcessFailed.
        if (isStopUpdating) {
            params.clear();
            params.put("stat", UpgradeUtil.isAllSegSuccess(updateId) ? "success" : "failed");
            params.put("process", UpgradeUtil.UPGRADE_FULL_PROGRESS);
            params.put("consumingTimeTotal", System.currentTimeMillis() - startTimestamp);
            UpdateService.updateStatusLog(updateId, params);
        }

    }

    //锁集群
    private void lockCluster(JSONObject process) {
        if (!environment.getIsusekdcloud()) {
            return;
        }
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.APPS_RESTART);
        try {
            if (KdCloudOperationService.getKdCloudOperationService()
                    .lockCluster(kdcloudOperations, maxLockTime, loggerHelper)) {
                loggerHelper.info(String.format("金蝶云平台锁定苍穹集群成功(clusterName=%s)", environment.getEnvNumber()));
                isNeedUnlock = true;
            } else {
                loggerHelper.warn(String
                        .format("金蝶云平台锁定苍穹集群失败(clusterName=%s),升级过程中请勿操作集群环境.", environment.getEnvNumber()));

            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            loggerHelper.warn(
                    String.format("金蝶云平台锁定苍穹集群失败(clusterName=%s),升级过程中请勿操作集群环境.", environment.getEnvNumber()));
        }
    }

    //解集群锁
    private void unlockCluster(JSONObject process) {
        if (!isNeedUnlock) {
            return;
        }
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.APPS_RESTART);
        try {
            if (KdCloudOperationService.getKdCloudOperationService().unlockCluster(kdcloudOperations, loggerHelper)) {
                loggerHelper.info(String.format("金蝶云平台解锁苍穹集群成功(clusterName=%s)", environment.getEnvNumber()));
                isNeedUnlock = false;
            } else {
                loggerHelper.warn(
                        String.format("金蝶云平台解锁苍穹集群失败(clusterName=%s),最大锁定时长为%d分钟,可能需要等待自动解锁.", environment.getEnvNumber(),
                                maxLockTime / 60));

            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            loggerHelper.warn(
                    String.format("金蝶云平台解锁苍穹集群失败(clusterName=%s),最大锁定时长为%d分钟,可能需要等待自动解锁.", environment.getEnvNumber(),
                            maxLockTime / 60));
        }
    }


    /**
     * Writes to the class logger only once a segment has been started, that is, when process_obj
     * is non-null.
     */
    private void logSomething(JSONObject process, String log) {
        if (Objects.isNull(process_obj)) {
            return;
        }
        LOGGER.info(log);
    }

    /**
     * Each entry is expected to hold a DataCenter under "datacenter" and a list of DM stages under
     * "dms". One WAITING log row with progress 0 is created per DM with a non-empty URL. Rows are
     * saved one by one so each primary key exists to be written back with setLogId. The process
     * code is recorded only outside the MC environment.
     */
    private void initDmLog(long updateId, List<Map<String, Object>> dcs, String processCode) {
        if (dcs.isEmpty()) {
            return;
        }
        for (Map<String, Object> info : dcs) {
            DataCenter dc = (DataCenter) info.get("datacenter");
            List<List<DM>> stages = (List<List<DM>>) info.get("dms");
            if (stages.isEmpty()) {
                continue;
            }

            for (List<DM> dms : stages) {
                for (DM dm : dms) {
                    String url = dm.getDmUrl();
                    if (StringUtils.isEmpty(url)) {
                        continue;
                    }
                    DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_update_log");
                    log.set("excutenumber", updateId);
                    log.set("datacenterid", dc.getCenterId());
                    log.set("state", UpgradeState.WAITING.getEnumName());
                    log.set("progress", 0);
                    log.set("scriptname", url);
                    log.set("log", "等待升级中......\n");
                    log.set("userid", 0);
                    if (!isMCEnv()) {
                        log.set("processcode", processCode);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{log});
                    dm.setLogId(log.getPkValue().toString());
                }
            }
        }
    }

    /**
     * Builds one first-version row per tenant and product; ids are generated in one batch of
     * exactly that size. Example: 2 tenants and 3 products give 6 ids, used in order as i runs
     * from 0 to 5.
     */
    private void firstRecord(List<Long> tenantIds, Map<String, ProductInfo> productInfo) {
        if (CollectionUtils.isEmpty(tenantIds) || productInfo == null || productInfo.isEmpty()) {
            return;
        }
        int size = tenantIds.size() * productInfo.size();
        List<Object[]> params = new ArrayList<>(size);
        long[] pkIds = DB.genLongIds("t_mc_upgradefirstrecord", size);
        int i = 0;
        for (long tenantId : tenantIds) {
            for (Map.Entry<String, ProductInfo> entry : productInfo.entrySet() ) {
                ProductInfo value = entry.getValue();
                // Values are positional, with tenant id and product number repeated at the end, so
                // the order must stay aligned with what saveFirstVersion expects.
                List<Object> param = new ArrayList<>(9);
                param.add(pkIds[i]);
                param.add(tenantId);
                String number = value.getNumber();
                param.add(number);
                param.add(value.getName());
                param.add(value.getVersion());
                param.add(TimeServiceHelper.now());
                param.add(value.getDisplayName());
                param.add(tenantId);
                param.add(number);
                params.add(param.toArray());
                i++;
            }
        }

        VersionRecordService.saveFirstVersion(params);
    }

}
