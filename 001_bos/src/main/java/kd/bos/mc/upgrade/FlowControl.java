/*
 * Runs a patch upgrade for one environment and supplies the step routines that upgrade uses.
 * update checks what the patch contains against the enabled step switches and takes a
 * per-environment distributed lock (except for API runs and the MC self environment). It then
 * starts an ExecuteUpgradeThread and waits on a latch before returning the stored status log. The
 * step routines cover jar hot deployment per data center and static resource updates for three
 * kinds of upload target. They also schedule data center upgrades so no database host runs more
 * than a configured number at once, and poll metadata rebuilds in parallel. Each step reports
 * updating, success or failed states with elapsed time through UpgradeSteps, and text logs through
 * an UpgradeLoggerHelper.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.UpgradeLoggerHelper;
import kd.bos.mc.Constants;
import kd.bos.mc.common.constant.ErrorCodeConst;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.ExecutorFactory;
import kd.bos.mc.utils.HotSwapHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UpgradeLogUtil;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SystemProperties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * description: 升级流程控制
 */
public class FlowControl {

    private static final Logger LOGGER = LoggerBuilder.getLogger(FlowControl.class);

    /**
     * Wait passed to DLock.tryLock before update gives up on the environment's upgrade lock and
     * reports it as locked.
     */
    private static final long TRY_LOCK_TIMEOUT = 5000L;

    /**
     * volatile makes the double-checked creation in getFlowControl publish a fully constructed
     * instance to threads that skip the synchronized block.
     */
    private static volatile FlowControl flowControl;

    private FlowControl() {
    }

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls cheap, and the
     * second check inside the lock stops two racing threads from both creating an instance.
     */
    public static FlowControl getFlowControl() {
        if (flowControl == null) {
            synchronized (FlowControl.class) {
                if (flowControl == null) {
                    flowControl = new FlowControl();
                }
            }
        }
        return flowControl;
    }

    /**
     * Starts a fresh run: not after a restart, no existing update id (update generates one), and
     * no earlier status logs. grayUpgrade and defaultUpgrade take exactly the same path.
     */
    public JSONObject sepUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam, false, null, null);
    }

    public JSONObject grayUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam, false, null, null);
    }

    public JSONObject defaultUpgrade(UpgradeParam upgradeParam) {
        return update(upgradeParam, false, null, null);
    }

    /**
     * isAfterRestart, updateId and statusLogs are handed unchanged to the worker thread, so a
     * resumed run can keep its id. The method returns only after the worker has released the
     * latch. It returns whatever UpdateService has stored for the id, or throws KDException if the
     * worker reported a start error or nothing was stored.
     */
    public JSONObject update(UpgradeParam upgradeParam, boolean isAfterRestart, Long updateId, JSONObject statusLogs) {
        long envId = upgradeParam.getEnvId();
        //升级自身环境时部署DM
        if (Constants.MC_SELF_ENV_ID.longValue() == envId) {
            UpgradeLogUtil.deployDm();
        }
        // invalidExecuteStep below may write into this map (it can set "mc.upgrade.metadata" to
        // "false"), and the same UpgradeParam is what the worker thread receives.
        Map<String, String> execSteps = upgradeParam.getExecSteps();

        //获取补丁包含的内容
        if (upgradeParam.getPatchInfo() == null) {
            // Patch contents are resolved only when the caller did not supply them, so a caller
            // that already holds a PatchInfo avoids parsing the patch again.
            PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, upgradeParam.getPath(), upgradeParam.getProductNumber(), upgradeParam.getDatacenterIds(), execSteps);
            upgradeParam.setPatchInfo(patchInfo);
        }

        //校验补丁可执行内容
        invalidExecuteStep(execSteps, upgradeParam.getPatchInfo(), upgradeParam.isFromApi());

        // Stays null for API runs and for the MC self environment; the worker is given the lock
        // either way.
        DLock lock = null;
        // A new random id is created only when none was passed, which is the case for all three
        // public entry points.
        if (updateId == null) {
            updateId = CommonUtils.createRandomID();
        }

        //环境升级或灰度升级前加锁，api方式不加锁
        if (!upgradeParam.isFromApi() && !Constants.MC_SELF_ENV_ID.equals(envId)) {
            // The lock name includes envId, so upgrades of different environments can run together
            // while two upgrades of the same environment are serialized.
            lock = DLock.create("bos/mc/upgrade-lock-" + envId);
            // When the lock cannot be taken within the timeout, an operation log entry is written
            // and error_lock is thrown. Nothing was acquired, so nothing is released.
            if (!lock.tryLock(TRY_LOCK_TIMEOUT)) {
                String msg = "此环境处于升级锁定中,当前无法执行升级操作,请稍后重试。";
                msg += "双击苍穹集群可以查看升级进度。";
                Tools.addLog("mc_update_choice", "升级", String.format("升级失败：%s", msg));
                ErrorCode error = new ErrorCode(String.valueOf(ErrorCodeConst.error_lock), msg);
                throw new KDException(error, new Object[0]);
            }
        }

        // Count of one. The worker is the only other holder, so the await below blocks until the
        // worker counts it down after its start phase.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        ExecuteUpgradeThread mainThread;
        try {
            // If building the worker fails, UpgradeUtil.unLockCluster is called for the
            // environment before the error is rethrown as error_update.
            mainThread = new ExecuteUpgradeThread(upgradeParam, lock, countDownLatch, updateId, isAfterRestart, statusLogs);
        } catch (Exception ex) {
            UpgradeUtil.unLockCluster(envId);
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.error_update), ex.getMessage()), new Object[0]);
        }
        // Runs the worker on the shared pool with the current request context attached, so it can
        // use the caller's tenant and user context.
        ThreadPools.executeOnceIncludeRequestContext("upgradeThread", mainThread);

        try {
            LOGGER.info("等待升级触发结果, 当前升级id -> {}", updateId);
            // Interruption is only logged. Execution still goes on to check the worker's start
            // error and read the status log.
            countDownLatch.await();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        // A start error recorded by the worker means the upgrade never really began, so the
        // cluster is unlocked and the error message is passed back to the caller.
        if (mainThread.getStartError() != null) {
            UpgradeUtil.unLockCluster(envId);
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.error_update), mainThread.getStartError().getMessage()), new Object[0]);
        }

        // The status log is looked up by updateId. A null result is reported as a failed trigger
        // even though the worker gave no start error.
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)){
            throw new KDException(new ErrorCode(String.valueOf(ErrorCodeConst.error_update), "触发升级失败"), new Object[0]);
        }
        return statusLog;
    }

    /**
     * Throws code 601 when the patch holds nothing to upgrade, when all three step switches are
     * off, or when every part the patch holds is switched off. Example: a patch with only static
     * resources, staticresource "false" and appstore "true" passes the first two checks. It then
     * fails the last one with the message naming 静态资源更新. Missing switches parse as false, so an
     * absent key counts as disabled.
     */
    private void invalidExecuteStep(Map<String, String> configs, PatchInfo patchInfo, boolean isFromAPI) {
        boolean isIncludeJar = CollectionUtils.isNotEmpty(patchInfo.getJarZips());
        boolean isIncludeStaticRs = MapUtils.isNotEmpty(patchInfo.getStaticRs());
        boolean isIncludeDms = CollectionUtils.isNotEmpty(patchInfo.getDms());

        boolean appUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.appstore"));
        boolean staticRsUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.staticresource"));
        boolean dmUpgrade = Boolean.parseBoolean(configs.get("mc.upgrade.datacenter"));
        boolean metaRebuild = Boolean.parseBoolean(configs.get("mc.upgrade.metadata"));


        //api升级时不进行调整
        if (isFromAPI && metaRebuild) {
            return;
        }
        // Metadata rebuild needs DM content and the data center step. If either is missing, the
        // switch is turned off in the caller's map instead of failing.
        if (metaRebuild && (!isIncludeDms || !dmUpgrade)) {
            configs.put("mc.upgrade.metadata", "false");
        }

        //校验补丁内容是否存在
        if (!isIncludeJar && !isIncludeStaticRs && !isIncludeDms) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(601), "未在补丁中解析到需要升级的内容，请检查相关补丁版本。");
            throw new KDException(errorCode, new Object[0]);
        }

        if (!appUpgrade && !staticRsUpgrade && !dmUpgrade) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(601), "未配置需要升级的步骤，请检查集群高级配置。");
            throw new KDException(errorCode, new Object[0]);
        }

        // Collects the name of each part that the patch contains but whose switch is off,
        // separated by 、.
        StringBuilder errMsg = new StringBuilder("检测到补丁存在可执行步骤：");
        if (isIncludeJar && !appUpgrade) {
            errMsg.append("应用仓库升级、");
        }
        if (isIncludeStaticRs && !staticRsUpgrade) {
            errMsg.append("静态资源更新、");
        }
        if (isIncludeDms && !dmUpgrade) {
            errMsg.append("数据中心升级、");
        }

        // Throws only when no part is both present and enabled. The check above guarantees some
        // part is present, so at least one name has always been appended by this point. When at
        // least one part is both present and enabled, the method returns, and the disabled parts
        // are not reported.
        if ((!isIncludeJar || !appUpgrade) && (!isIncludeStaticRs || !staticRsUpgrade) && (!isIncludeDms || !dmUpgrade)) {
            // Drops the trailing separator left by the last appended name before the closing
            // phrase is added.
            String msg = StringUtils.removeEnd(errMsg.toString(), "、");
            msg += "，但在高级配置中配置不执行。";
            ErrorCode errorCode = new ErrorCode(String.valueOf(601), msg);
            throw new KDException(errorCode, new Object[0]);
        }
    }


    /**
     * 服务热部署
     *
     * @param dcs 可热部署的数据中心
     * @return 是否成功
     */
    public boolean jarHotSwap(String appStoreUrl, List<DataCenter> dcs, List<Jar> jarZips, UpgradeLoggerHelper loggerHelper, JSONObject steps) {
        // An empty list counts as success. Returning here also keeps the 100 / size division below
        // from dividing by zero.
        if (dcs.isEmpty()) {
            return true;
        }
        // Failed data centers are collected while the loop carries on, so one failure does not
        // stop deployment to the rest.
        List<DataCenter> failedDcs = new ArrayList<>(dcs.size());
        long updateId = loggerHelper.getUpdateId();
        int process = 1;
        // Each data center's progress value is the one before the increment. With three data
        // centers, stepProcess = floor(100 / 3) = 33, so their steps report 1, 34 and 67, unless
        // the cap against UPGRADE_FULL_PROGRESS has already lowered the value to 99.
        int stepProcess = (int) Math.round(Math.floor(100D / dcs.size()));
        for (DataCenter dc : dcs) {
            Long dcId = dc.getCenterId();
            long start = TimeServiceHelper.getTimeStamp();
            String stepKey = "deploy_" + dcId;
            // steps must hold an entry named "deploy_" plus the data center id; that JSON object
            // is passed to every UpgradeSteps update for this data center.
            JSONObject step = steps.getJSONObject(stepKey);
            UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.JAR_HOT_SWAP.getProcessCode(), stepKey, step, process);
            process += stepProcess;
            if (process >= UpgradeUtil.UPGRADE_FULL_PROGRESS) {
                process = 99;
            }
            Long tenantId = dc.getTenantId();
            // Fetched outside the try block, so an exception while reading the data center's
            // service URL, token or tenant number leaves jarHotSwap instead of marking only this
            // data center as failed.
            JSONObject conf = MserviceApiUtil.getDCUpgradeConfigs(tenantId, dcId);
            String serviceUrl = conf.getString("mserviceUrl");
            String accessToken = conf.getString("accessToken");
            String tenantNumber = conf.getString("tenantNumber");

            try {
                loggerHelper.info(String.format("开始执行热部署，数据中心：%s，所属租户：%s", dc.getDcName(), tenantNumber));
                HotSwapHelper hs = new HotSwapHelper(dcId, tenantNumber, serviceUrl, accessToken);
                loggerHelper.info(String.format("当前执行api：%s", hs.getApi()));
                // setArgs builds the deploy arguments from the app store URL and the jar list;
                // only the first element's url is logged as a sample target.
                JSONArray args = hs.setArgs(appStoreUrl, jarZips);
                loggerHelper.info(String.format("热部署目标地址参考：%s", args.getJSONObject(0).get("url")));
                loggerHelper.info("正在热部署jar(deploy)......");
                // deploy pushes the jars and init then prepares the hot swap environment. init
                // runs only if deploy returned normally, and an exception from either marks the
                // data center failed.
                hs.deploy();
                loggerHelper.info("正在初始化热部署环境(init)......");
                hs.init();
                loggerHelper.info(String.format("数据中心[%s]热部署成功", dcId));
                UpgradeSteps.updateSuccessStep(updateId, ProcessCode.JAR_HOT_SWAP.getProcessCode(), stepKey, step, getCostTime(start));
            } catch (Exception e) {
                failedDcs.add(dc);
                LOGGER.error("hot swap error.", e);
                UpgradeSteps.updateFailedStep(updateId, ProcessCode.JAR_HOT_SWAP.getProcessCode(), stepKey, step, getCostTime(start));
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                loggerHelper.error(String.format("数据中心[%s]热部署失败：%s", dcId, e.getMessage()));
            }
        }
        // True only when every data center in dcs deployed and initialized without an exception.
        return failedDcs.isEmpty();
    }

    /**
     * 静态资源文件更新
     *
     */
    @SuppressWarnings("unchecked")
    private boolean staticRsUpdate4Windows(Map<String, Object> rs, UpgradeLoggerHelper loggerHelper, JSONObject steps) {
        // Windows target: a single "uploadAndUnzipFile" step at progress 50. Each entry of rs
        // "urls" is turned into a local file with CommonUtils.getDirPath and unpacked into rs
        // "remoteDir".
        long start = TimeServiceHelper.getTimeStamp();
        JSONObject uploadAndUnzipFileStep = steps.getJSONObject("uploadAndUnzipFile");
        long updateId = loggerHelper.getUpdateId();
        UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadAndUnzipFile", uploadAndUnzipFileStep, 50);
        try {
            String remoteDir = (String) rs.get("remoteDir");
            List<String> urls = (List<String>) rs.get("urls");

            for (String url : urls) {
                loggerHelper.info(String.format("开始更新静态资源文件，源文件路径：%s", url));
                loggerHelper.info(String.format("准备上传静态资源文件，本地临时文件路径：%s", url));

                File staticRsDir = new MCFile(remoteDir).getFile();
                // The directory is created if absent. If it is absent and mkdirs fails, the step
                // is marked failed and the method returns false before anything is unpacked.
                if (!staticRsDir.exists() && !staticRsDir.mkdirs()) {
                    loggerHelper.error(String.format("创建静态资源目录失败：%s", staticRsDir));
                    UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadAndUnzipFile", uploadAndUnzipFileStep, getCostTime(start));
                    return false;
                }
                loggerHelper.info(String.format("正在解压文件：%s", url));
                String targetDir = Windows.getTruePath("file://" + remoteDir);
                ZipUtils.unzip(new File(CommonUtils.getDirPath(url)), new MCFile(targetDir).getFullPath(), false);
                loggerHelper.info(String.format("静态资源文件上传成功。当前静态资源目录：%s", targetDir));
            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error("static resource update error.", e);
            UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadAndUnzipFile", uploadAndUnzipFileStep, getCostTime(start));
            return false;
        }
        // Success is recorded once, after every entry has been unpacked.
        UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadAndUnzipFile", uploadAndUnzipFileStep, getCostTime(start));
        return true;
    }

    /**
     * Nginx target: each entry of rs "filePaths" is relative to the patch warehouse path and is
     * unpacked on the server by PatchUpload into remoteDir. try-with-resources closes the
     * PatchUpload on both success and failure.
     */
    private boolean staticRsUpdate4Nginx(Map<String, Object> rs, UploadInfo uploadInfo, UpgradeLoggerHelper loggerHelper, JSONObject steps) {
        JSONObject uploadAndUnzipFileStep = steps.getJSONObject("unzipFile");
        long start = TimeServiceHelper.getTimeStamp();
        long updateId = loggerHelper.getUpdateId();
        UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "unzipFile", uploadAndUnzipFileStep, 50);
        try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
            String patchWarehousePath = uploadInfo.getPatchWarehousePath();
            String remoteDir = (String) rs.get("remoteDir");
            loggerHelper.info(String.format("静态资源更新 nginxServer: %s, 静态资源路径:%s", uploadInfo.getNginxServer(), remoteDir));
            List<String> filePaths = (List<String>) rs.get("filePaths");

            for (String filePath : filePaths) {
                loggerHelper.info(String.format("开始更新静态资源文件，源文件路径：%s", patchWarehousePath + filePath));
                loggerHelper.info(String.format("正在解压文件：%s", patchWarehousePath + filePath));
                // The returned text is only logged. The step counts as successful unless unzip
                // throws.
                String opRes = patchUpload.unzip(kd.bos.util.StringUtils.getEmpty(), patchWarehousePath + filePath, remoteDir);
                loggerHelper.info(String.format("解压结果: %s", opRes));
            }
            loggerHelper.info(String.format("静态资源升级成功,静态资源路径: %s", remoteDir));
            UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "unzipFile", uploadAndUnzipFileStep, getCostTime(start));
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error("static resource update error.", e);
            UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "unzipFile", uploadAndUnzipFileStep, getCostTime(start));
            return false;
        }
        return true;
    }


    /**
     * Builds a per-call directory under java.io.tmpdir named by the current millisecond. Both
     * "/tmp" and "/tmp/" give "/tmp/<millis>/", because the separator is added only when missing.
     */
    private String getStaticFileSaveTempDir() {
        String tmpDir = SystemProperties.get("java.io.tmpdir");
        String timeStamp = String.valueOf(System.currentTimeMillis());
        if (tmpDir.endsWith(File.separator)) {
            tmpDir += timeStamp + File.separator;
        } else {
            tmpDir += File.separator + timeStamp + File.separator;
        }
        return tmpDir;
    }

    /**
     * 静态资源文件更新
     *
     * @param rs          静态资源信息
     * @param environment 环境
     * @return 是否成功
     */
    @SuppressWarnings("unchecked")
    private boolean staticRsUpdate4Linux(Map<String, Object> rs, Environment environment, UpgradeLoggerHelper loggerHelper, JSONObject steps) {
        // Linux target, with steps checkConfig (20), downloadFile (40), uploadFile (60) and
        // unzipFile (80). For each URL the archive is downloaded from the patch warehouse into a
        // local temp directory, uploaded to the static resource machine, and unpacked there over a
        // shell. Temp copies are removed on both sides in finally.
        long start = TimeServiceHelper.getTimeStamp();
        JSONObject checkConfigStep = steps.getJSONObject("checkConfig");
        long updateId = loggerHelper.getUpdateId();
        UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "checkConfig", checkConfigStep, 20);
        // Every URL is saved under this one name, locally and on the server.
        String tmpFilename = "ierp-static.zip";
        String tmpDir = getStaticFileSaveTempDir();
        String serverResourcePath = Windows.getTruePath((String) rs.get("remoteDir"));
        // Path of the uploaded archive on the server, used only for cleanup. Example:
        // "/data/static" gives "/data/static/ierp-static.zip", and "/data/static/" gives the same
        // without a doubled slash.
        String serverTempFile = serverResourcePath.endsWith("/") ? serverResourcePath + tmpFilename : serverResourcePath + '/' + tmpFilename;
        Machine machine = environment.getStatic_rs_machine();
        // An incomplete machine record fails checkConfig. This return happens before the try, so
        // the finally cleanup does not run, and nothing has been downloaded yet.
        if (!MachineService.checkMachineInform(machine)) {
            loggerHelper.error("环境中静态资源相关信息不足,请完善环境配置信息.");
            UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "checkConfig", checkConfigStep, getCostTime(start));
            return false;
        }
        UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "checkConfig", checkConfigStep, getCostTime(start));
        JSONObject downloadFileStep = steps.getJSONObject("downloadFile");
        JSONObject uploadFileStep = steps.getJSONObject("uploadFile");
        JSONObject unzipFileStep = steps.getJSONObject("unzipFile");
        // Elapsed time for each phase is summed over all URLs and reported once per step at the
        // end.
        long dfTime = 0;
        long ulfTime = 0;
        long uzfTime = 0;
        // Goes up by one after each finished phase, three per URL. The catch uses num % 3 to find
        // the phase that threw.
        int num = 0;
        try {

            List<String> urls = (List<String>) rs.get("urls");
            int count = urls.size();
            for (int i = 0; i < count; i++) {
                start = TimeServiceHelper.getTimeStamp();
                String url = urls.get(i);
                // The updating markers are sent only for the first URL, so each step's progress is
                // set once however many URLs follow.
                if (i == 0) {
                    UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "downloadFile", downloadFileStep, 40);
                }
                loggerHelper.info(String.format("开始更新静态资源文件，源文件路径：%s", url));
                loggerHelper.info(String.format("正在从补丁仓库下载静态资源文件，URL：%s", url));
                long size = Tools.download(url, tmpDir, tmpFilename, true);
                String kb = UpgradeUtil.getFileSizeKB(size);
                loggerHelper.info(String.format("静态资源文件下载完成，下载文件大小：%s（KB）", kb));
                dfTime += (TimeServiceHelper.getTimeStamp() - start);
                num++;
                if (i == 0) {
                    UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadFile", uploadFileStep, 60);
                }
                start = TimeServiceHelper.getTimeStamp();
                String localTempFilePath = tmpDir + tmpFilename;
                // The local file is made world-readable before upload. The command's result is not
                // inspected.
                ProcessHelper processHelper = new ProcessHelper(new String[]{"chmod", "777", "-R", localTempFilePath});
                processHelper.execute();
                loggerHelper.info(String.format("设置文件%s 权限为 777", localTempFilePath));
                loggerHelper.info(String.format("准备上传静态资源文件，本地临时文件路径：%s", localTempFilePath));
                loggerHelper.info(String.format("目标机器信息：%s:%s，目标目录：%s，正在上传压缩文件......", machine.getIp(), machine.getPort(), serverResourcePath));

                // The unzip command below expects the archive to end up as tmpFilename inside
                // serverResourcePath.
                Tools.uploadLocalFile2RemoteDirectory(machine, localTempFilePath, serverResourcePath);
                loggerHelper.info(String.format("已上传压缩文件，上传目标路径：%s", serverResourcePath));
                ulfTime += (TimeServiceHelper.getTimeStamp() - start);
                num++;
                if (i == 0) {
                    UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "unzipFile", unzipFileStep, 80);
                }
                start = TimeServiceHelper.getTimeStamp();
                String sourceDir = String.format("%s/%s", serverResourcePath, tmpFilename);
                loggerHelper.info(String.format("正在解压文件：%s", sourceDir));
                // -o overwrites existing files without prompting, and -d unpacks into the resource
                // directory itself, not into a subfolder.
                String cmd = String.format("unzip -o %s -d %s", sourceDir, serverResourcePath);
                SCPUtils.ShellResult result = SCPUtils.execShell(machine, cmd, loggerHelper);
                uzfTime += (TimeServiceHelper.getTimeStamp() - start);
                // A failed shell result, unlike an exception, records download and upload as
                // successful and unzip as failed, then returns false. The finally block still
                // cleans up.
                if (!SCPUtils.isResultOk(result)) {
                    loggerHelper.error(String.format("执行shell失败：%s", result.getStd_err()));
                    UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "downloadFile", downloadFileStep, dfTime);
                    UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadFile", uploadFileStep, ulfTime);
                    UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "unzipFile", unzipFileStep, uzfTime);
                    return false;
                }
                loggerHelper.info(String.format("静态资源文件上传成功。当前静态资源目录：%s", serverResourcePath));
                num++;
            }
            UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "downloadFile", downloadFileStep, dfTime);
            UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadFile", uploadFileStep, ulfTime);
            UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "unzipFile", unzipFileStep, uzfTime);
        } catch (Exception e) {
            // Example: the first URL finishes (num = 3), then the second URL's upload throws after
            // its download (num = 4). 4 % 3 = 1, so download is recorded as success and upload as
            // failed. A throw before any phase finishes gives 0 and fails download.
            int remainer = num % 3;
            if (remainer == 0) {
                UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "downloadFile", downloadFileStep, dfTime);
            } else if (remainer == 1) {
                UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "downloadFile", downloadFileStep, dfTime);
                UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadFile", uploadFileStep, ulfTime);
            } else {
                UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "downloadFile", downloadFileStep, dfTime);
                UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "uploadFile", uploadFileStep, ulfTime);
                UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "unzipFile", unzipFileStep, uzfTime);
            }

            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        } finally {
            // Runs on success, on the shell-failure return and after exceptions: the local temp
            // directory first, then the server archive.
            clearLocalTempStaticFile(tmpDir, loggerHelper);
            clearServerTempStaticFile(machine, serverTempFile, loggerHelper);
        }
        return true;
    }

    /**
     * Deletes the whole timestamped temp directory with rm. A failure goes only to the class
     * logger, not the upgrade log, and does not change the step result.
     */
    private void clearLocalTempStaticFile(String localPath, UpgradeLoggerHelper loggerHelper) {
        loggerHelper.info(String.format("清除本地静态资源临时文件目录:%s", localPath));
        ProcessHelper processHelper = new ProcessHelper(new String[]{"rm", "-fr", localPath});
        boolean isOK = processHelper.execute();
        if (!isOK) {
            LOGGER.error(processHelper.getMessage());
        }
    }

    /**
     * Failures are logged and never rethrown, so cleanup cannot turn a successful update into a
     * failed one. result stays null when execShell itself throws, which is why the catch checks
     * it.
     */
    private void clearServerTempStaticFile(Machine machine, String serverFile, UpgradeLoggerHelper loggerHelper) {
        SCPUtils.ShellResult result = null;
        try {
            loggerHelper.info("清除服务端临时文件:" + serverFile);
            String cmd = String.format("rm -fr %s", serverFile);
            result = SCPUtils.execShell(machine, cmd, loggerHelper);
            if (SCPUtils.isResultOk(result)) {
                loggerHelper.info("服务端临时文件清理成功");
            } else {
                loggerHelper.error("服务端临时文件清理失败");
                loggerHelper.error(result.getStd_err());
            }
        } catch (Exception e) {
            LOGGER.error("{}-clear server temp static file error. server file:{}", loggerHelper.getUpdateId(), serverFile, e);
            loggerHelper.error("服务端临时文件清理失败." + e.getMessage());
            if (result != null) {
                loggerHelper.error(result.getStd_err());
            }
        }
    }

    /**
     * checkRs (progress 1) fails when rs is null or its remoteDir is empty. Otherwise the upload
     * settings for the environment choose the routine. Windows is tested first, then nginx, and
     * every other target falls through to the Linux shell path.
     */
    public boolean staticRsUpdate(Map<String, Object> rs, Environment environment, UpgradeLoggerHelper loggerHelper, JSONObject steps) {
        long start = TimeServiceHelper.getTimeStamp();
        long updateId = loggerHelper.getUpdateId();
        JSONObject checkRsStep = steps.getJSONObject("checkRs");
        UpgradeSteps.updateUpdatingStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "checkRs", checkRsStep, 1);

        if (Objects.isNull(rs)) {
            loggerHelper.error("获取到静态资源内容为空！");
            UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "checkRs", checkRsStep, getCostTime(start));
            return false;
        }
        String remoteDir = (String) rs.get("remoteDir");
        loggerHelper.info(String.format("准备更新，目标静态资源路径：%s", remoteDir));
        if (kd.bos.util.StringUtils.isEmpty(remoteDir)) {
            loggerHelper.error("服务器远程路径为空！");
            UpgradeSteps.updateFailedStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "checkRs", checkRsStep, getCostTime(start));
            return false;
        }

        // If UploadFactory.get throws, checkRs is never marked successful and the exception leaves
        // this method.
        UploadInfo uf = UploadFactory.get(environment.getId());
        UpgradeSteps.updateSuccessStep(updateId, ProcessCode.STATIC_RESOURCE.getProcessCode(), "checkRs", checkRsStep, getCostTime(start));
        return uf.isWindows() ? staticRsUpdate4Windows(rs, loggerHelper, steps)
                : uf.isNginxServer() ? staticRsUpdate4Nginx(rs, uf, loggerHelper, steps) : staticRsUpdate4Linux(rs, environment, loggerHelper, steps);
    }

    /**
     * 进行数据中心升级
     *
     * @param dcUpgradeParam param
     * @return 是否成功
     */
    public boolean datacenterUpdate(DCUpgradeParam dcUpgradeParam, UpgradeLoggerHelper loggerHelper) {
        //  并行/灰度/串行
        UpgradeModel upgradeModel = dcUpgradeParam.getUpgradeModel();
        //  全部数据中心升级信息
        List<Map<String, Object>> allDcDMs = dcUpgradeParam.getPatchInfo().getDms();

        //latch用于数据中心全部升级完成后计数
        CountDownLatch countDownLatch = new CountDownLatch(allDcDMs.size());

        //单个数据中心升级dm完成后计数 -> 用于控制循环
        CountDownLatch subLatch;

        //记录升级失败的数据中心
        Set<String> datacenterFailedList = new HashSet<>();
        //  记录数据中心名称,最后统一记录日志
        Map<String, String> datacenterFailedName = new HashMap<>();

        // Builds the scheduling state. Each data center starts under the FALSE key with the
        // database host IPs it uses, and every host starts with a running count of zero.
        UpgradeDispatchInfo upgradeDispatchInfo = getDispatchInfo(allDcDMs, dcUpgradeParam.getEnvId());

        // Repeats whole passes until the dispatch map is empty. isExecuteUpgradeDataCenter only
        // moves an entry from FALSE to TRUE and never removes it, so the map is emptied by
        // whatever removes entries from the shared UpgradeDispatchInfo given to each
        // UpgradeDataCenterThread.
        while (upgradeDispatchInfo.getMap().size() > 0) {
            //  执行单数据中心的升级
            for (Map<String, Object> dcDMs : allDcDMs) {
                DataCenter d = (DataCenter) dcDMs.get("datacenter");
                // Names are recorded on every pass so the final failure report can show a name for
                // each failed id.
                datacenterFailedName.put(String.valueOf(d.getCenterId()), d.getDcName());
                List<List<DM>> allSegDms = (List<List<DM>>) dcDMs.get("dms");

                // Data centers already dispatched no longer have a FALSE entry and are skipped
                // here. A data center whose hosts are all at the limit is tried again on a later
                // pass.
                if (isExecuteUpgradeDataCenter(upgradeDispatchInfo, d.getCenterId())) {
                    // This thread counts it down and awaits it just below, so the await does not
                    // block here; the same instance is also handed to the worker thread.
                    subLatch = new CountDownLatch(1);

                    LOGGER.info(String.format("Execute dataCenterId = %s", d.getCenterId()));
                    // 更新dc状态, 执行前
                    Map<String, Object> kv = new HashMap<String, Object>();
                    kv.put("number", d.getCode());
                    kv.put("name", d.getDcName());
                    // Status UNKNOWN and the upgrade model are stored before the worker starts, so
                    // the record exists while the upgrade runs.
                    kv.put("status", UpgradeStatus.UNKNOWN.getStatus());
                    kv.put("upgradeModel", upgradeModel.getIntValue());
                    UpdateService.updateDcInfo(dcUpgradeParam.getUpdateId(), d.getCenterId(), kv);

                    //  mainLatch + subLatch 双重计数器
                    ThreadPools.executeOnceIncludeRequestContext("upgrade-datacenters",
                            new UpgradeDataCenterThread(dcUpgradeParam, d, allSegDms,
                                    countDownLatch, datacenterFailedList, upgradeDispatchInfo, subLatch));
                    //  轮询直到可以调度下一个数据中心或全部完成
                    while (!nextDataCenterThread(upgradeDispatchInfo) && !upgradeDispatchInfo.isComplete()) {
                        try {
                            Thread.sleep(10 * 1000);
                        } catch (InterruptedException e) {
                            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                        }
                    }
                    //  子计数器-1
                    subLatch.countDown();
                    LOGGER.info("subLatch.countDown");
                    try {
                        //  所有子计数器为0时,记录完成
                        subLatch.await();
                    } catch (InterruptedException e) {
                        LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
            LOGGER.info(String.format("Before new cycle map.size = %s", upgradeDispatchInfo.getMap().size()));
            try {
                //  按剩余数据中心数量增加等待时间
                long waitTime = (long) Math.sqrt(upgradeDispatchInfo.getMap().size()) * 22360;
                Thread.sleep(waitTime);
                LOGGER.info(String.format("wait time：%s", waitTime));
            } catch (InterruptedException e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        try {
            //  所有数据中心dm升级完成（无论成功失败）后记录完成统计
            countDownLatch.await();
            // DM temp directories are removed only when UpgradeUtil.isUnzip() is true and the
            // environment is not deployed on an nginx server.
            if (UpgradeUtil.isUnzip() && !UploadUtils.isDeployNginxServer(dcUpgradeParam.getEnvId())) {
                removeDMTempDir(allDcDMs, dcUpgradeParam.isWindows(), loggerHelper);
            }
        } catch (InterruptedException e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
        // The set is the one passed to every UpgradeDataCenterThread. It is read only after the
        // latch above has reached zero.
        if (CollectionUtils.isEmpty(datacenterFailedList)) {
            loggerHelper.info("所有数据中心升级成功.");
            return true;
        }
        for (String datacenterId : datacenterFailedList) {
            String name = datacenterFailedName.get(datacenterId);
            // A failed id with no recorded name is logged as "unknown".
            loggerHelper.info(String.format("数据中心[%s](id=%s)升级失败", Objects.isNull(name) ? "unknown" : name, datacenterId));
        }
        return false;
    }

    /**
     * For each DM archive path, the directory of the same name without the extension is removed;
     * for example "/patch/dm/a.zip" gives "/patch/dm/a". Windows uses rd locally, and other
     * systems run rm over a shell on the patch warehouse machine. A failure for one path is logged
     * and the loop goes on.
     */
    private void removeDMTempDir(List<Map<String, Object>> allDcDMs, boolean isWindows, UpgradeLoggerHelper loggerHelper) {
        try {
            Set<String> paths = PatchXmlUtil.parseDmAbsolutePath(allDcDMs);
            for (String path : paths) {
                // This substring is outside the inner try, so an exception here reaches the outer
                // catch and ends the loop over the remaining paths.
                String dir = path.substring(0, path.lastIndexOf('.'));
                String cmd = String.format("rm -fr %s", dir);
                loggerHelper.info(String.format("清除dm临时目录:%s", dir));
                try {
                    if (isWindows) {
                        ProcessHelper processHelper = new ProcessHelper(new String[]{"rd", "/s/q", dir});
                        if (!processHelper.execute()) {
                            throw new Exception(processHelper.getMessage());
                        }
                    } else {
                        Machine warehouseMachine = ConfigUtils.getPatchWarehouseMachine();
                        // The shell result is not inspected, so only an exception counts as a
                        // failed removal on this branch.
                        SCPUtils.execShell(warehouseMachine, cmd, loggerHelper);
                    }
                } catch (Exception e) {
                    loggerHelper.error(String.format("清除dm临时目录失败(path=%s)", dir));
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        } catch (Exception e) {
            loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    /**
     * The formatted log table is read first. The logger helper's formatted log is used only when
     * the first source returns null or an empty array.
     */
    public JSONArray getEnvUpdateLogs(String processCode, Long updateId) {
        JSONArray res = getEnvUpdateLogs_01(updateId, processCode);
        if (res == null || res.isEmpty()) {
            res = getEnvUpdateLogs_02(updateId, processCode);
        }
        return res;
    }

    public JSONArray getEnvUpdateLogs_02(long updateId, String processCode) {
        return UpgradeLoggerHelper.getFormatLog(updateId, processCode);

    }

    /**
     * Returns null when UpgradeUtil.getLog gives no DataSet. Each row becomes "time LEVEL
     * class.method:line ---> message", with the time formatted to milliseconds. The
     * SimpleDateFormat is created per call because that class is not thread-safe.
     */
    public JSONArray getEnvUpdateLogs_01(long updateId, String processCode) {
        JSONArray jsonArray = new JSONArray();
        try (DataSet data = UpgradeUtil.getLog(processCode, updateId)) {
            if (data == null) return null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            while (data.hasNext()) {
                Row next = data.next();
                String format_log_string = sdf.format(next.get("timestmp")) + " " + next.getString("level_string") + " "
                        + next.getString("caller_class") + "." + next.getString("caller_method") + ":"
                        + next.getString("caller_line") + " ---> " + next.getString("formatted_message");
                jsonArray.add(format_log_string);
            }
        }
        return jsonArray;
    }

    @Deprecated
    private static AtomicBoolean isCompleteRestart = new AtomicBoolean(false);

    /**
     * Starts as true, so the first selfRestart call succeeds.
     */
    @Deprecated
    private static AtomicBoolean isCompleteSelfRestart = new AtomicBoolean(true);

    @Deprecated
    public static boolean isIsCompleteRestart() {
        return isCompleteRestart.get();
    }

    @Deprecated
    public static void setIsCompleteRestart(boolean isCompleteRestart) {
        FlowControl.isCompleteRestart.set(isCompleteRestart);
    }

    @Deprecated
    public static boolean isIsCompleteSelfRestart() {
        return isCompleteSelfRestart.get();
    }

    @Deprecated
    public static void setIsCompleteSelfRestart(boolean isCompleteSelfRestart) {
        FlowControl.isCompleteSelfRestart.set(isCompleteSelfRestart);
    }

    /**
     * Returns true once and clears the flag, so later calls return false until
     * setIsCompleteSelfRestart(true) is called. The log line is written whether or not it returns
     * true.
     */
    public boolean selfRestart(UpgradeLoggerHelper loggerHelper) {
        loggerHelper.info("正在进行自升级重启操作......");
        if (isIsCompleteSelfRestart()){
            setIsCompleteSelfRestart(false);
            return true;
        }
        return false;
    }

    /**
     * Example: data center A has databases on hosts h1 and h2, and B has one on h2. The map
     * becomes A → {FALSE: {h1:1, h2:1}} and B → {FALSE: {h2:1}}, and runningMap becomes {h1:0,
     * h2:0}. waitingMap counts database entries per host and here only supplies the hosts for
     * runningMap.
     */
    private UpgradeDispatchInfo getDispatchInfo(List<Map<String, Object>> dms, Long envId) {
        UpgradeDispatchInfo upgradeDispatchInfo = UpgradeDispatchInfo.getUpgradeDispatchInfo();
        Map<Long, String> cache = new HashMap<>();
        //每个map的key对应ds下的db执行的数量,boolean用来表示该数据中心是否满足执行条件
        ConcurrentHashMap<String, Integer> waitingMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Integer> runningMap = new ConcurrentHashMap<>();
        ConcurrentHashMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = new ConcurrentHashMap<>();
        for (Map<String, Object> info : dms) {
            DataCenter d = (DataCenter) info.get("datacenter");
            DynamicObject[] dbSources = BusinessDataServiceHelper.load(
                    "mc_datacenter_db_entity",
                    "id,dbsource",
                    new QFilter[]{new QFilter("datacenterid", "=", d.getCenterId())});

            ConcurrentHashMap<String, Integer> dsCount = new ConcurrentHashMap<>();
            for (DynamicObject dbSource : dbSources) {
                Long dbSourceId = dbSource.getLong("dbsource");
                // The IP for each data source id is cached for this call, so a source shared by
                // several databases is queried once. A source with no connection record is
                // skipped, leaving its host out of the data center's set.
                String ip = cache.get(dbSourceId);
                if (ip == null) {
                    DynamicObject dataSourceObject = QueryServiceHelper.queryOne(
                            "mc_dbconnection_entity", "ip", new QFilter[]{new QFilter("id", "=", dbSourceId)});
                    if (dataSourceObject == null){
                        continue;
                    }
                    cache.put(dbSourceId,dataSourceObject.getString("ip"));
                    ip = dataSourceObject.getString("ip");
                }
                dsCount.put(ip, 1);
                Integer waitingCount = waitingMap.get(ip);
                if (Objects.isNull(waitingCount)) {
                    waitingCount = 0;
                }
                waitingMap.put(ip, waitingCount + 1);
            }
            ConcurrentMap<Boolean, ConcurrentMap<String, Integer>> value = new ConcurrentHashMap<>();
            value.put(Boolean.FALSE, dsCount);
            map.put(d.getCenterId(), value);
        }
        waitingMap.keySet().forEach( u-> {
            Integer integer = runningMap.put(u, 0);
        });
        upgradeDispatchInfo.setComplete(false);
        upgradeDispatchInfo.setMap(map);
        upgradeDispatchInfo.setRunningMap(runningMap);
        // Limit on how many dispatched data centers may share one host at once. A host whose
        // running count equals it blocks every pending data center that uses it.
        int maxQ = EnvironmentService.getMaxQ(envId);
        map.forEach((u, v) -> v.forEach((x, y) -> LOGGER.info(String.format("map.long=%s,map.boolean=%s,map.ds=%s", u, x, y))));
        runningMap.forEach((u, v) -> LOGGER.info(String.format("runningMap.key=%s,runningMap.value=%s", u, v)));
        LOGGER.info(String.format("maxQ is %s", maxQ));
        upgradeDispatchInfo.setMaxQ(maxQ);
        return upgradeDispatchInfo;
    }

    /**
     * For an ordinary data center, dispatch is allowed when it is still pending, has at least one
     * host, and every host's running count is below maxQ. It then moves the host set from FALSE to
     * TRUE and adds one to each host's count. Every host in the set was put into runningMap at
     * setup, so the lookups find a count.
     */
    private boolean isExecuteUpgradeDataCenter(UpgradeDispatchInfo upgradeDispatchInfo, Long dataCenterId){
        int maxQ = upgradeDispatchInfo.getMaxQ();
        ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = upgradeDispatchInfo.getMap();
        ConcurrentMap<String, Integer> runningMap = upgradeDispatchInfo.getRunningMap();
        LOGGER.info(String.format("isExecute: before remove map.size=%s",map.size()));
        ConcurrentMap<Boolean, ConcurrentMap<String, Integer>> value = map.get(dataCenterId);
        LOGGER.info(String.format("%s",value));

        //  MC自身数据中心直接执行,不参与调度
        if (Constants.MC_SELF_DATACENTER_ID.equals(dataCenterId)){
            if (value == null || value.get(Boolean.FALSE) == null){
                return false;
            }
            map.get(dataCenterId).put(Boolean.TRUE,new ConcurrentHashMap<>());
            map.get(dataCenterId).remove(Boolean.FALSE);
            return true;
        }
        if (value == null){
            return false;
        }
        ConcurrentMap<String, Integer> dsMap = value.get(Boolean.FALSE);
        if (Objects.isNull(dsMap)){
            dsMap = new ConcurrentHashMap<>();
        }
        // A data center with no resolvable host is never dispatched by this method.
        if (dsMap.size() == 0){
            return false;
        }
        boolean isSatisfied = true;
        for (Map.Entry<String,Integer> setInfo: dsMap.entrySet()) {
            //  查看runningMap是否存在大于等于maxQ的数量,只要存在则不满足 isSatisfied = false,直接退出即可
            if (runningMap.get(setInfo.getKey()) >= maxQ){
                isSatisfied = false;
                break;
            }
        }
        if (isSatisfied){
            map.get(dataCenterId).put(Boolean.TRUE,dsMap);
            map.get(dataCenterId).remove(Boolean.FALSE);
            dsMap.forEach((u,v) -> {
                Integer integer = runningMap.put(u,runningMap.get(u)+1);
            });
            return true;
        }
        return false;
    }


    /**
     * Returns true if any pending data center would pass the limit check now, letting the dispatch
     * loop stop waiting. A pending data center with an empty host set never counts, because
     * isSatisfied stays false when its loop body does not run.
     */
    private boolean nextDataCenterThread(UpgradeDispatchInfo upgradeDispatchInfo) {
        int maxQ = upgradeDispatchInfo.getMaxQ();
        ConcurrentMap<String, Integer> runningMap = upgradeDispatchInfo.getRunningMap();
        ConcurrentMap<Long, ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> map = upgradeDispatchInfo.getMap();
        for (Map.Entry<Long,ConcurrentMap<Boolean, ConcurrentMap<String, Integer>>> mapEntry: map.entrySet()){
            ConcurrentMap<Boolean, ConcurrentMap<String, Integer>> booleanMap = mapEntry.getValue();
            if (booleanMap.get(Boolean.FALSE) == null){
                continue;
            }
            boolean isSatisfied = false;
            for (Map.Entry<String, Integer> dsMap: mapEntry.getValue().get(Boolean.FALSE).entrySet()) {
                if (runningMap.get(dsMap.getKey()) >= maxQ){
                    isSatisfied = false;
                    break;
                }
                isSatisfied = true;
            }
            if (isSatisfied){
                return true;
            }
        }
        return false;
    }

    /**
     * status holds a RebuildResponseStatus code. dcName is left null by the two-argument
     * constructor, which call() uses only for success, so names are read only from non-success
     * responses.
     */
    private static class RebuildResponse {
        private String status;
        private String msg;
        private String dcName;


        RebuildResponse(String status, String msg) {
            this.status = status;
            this.msg = msg;
        }

        RebuildResponse(String dcName, String status, String msg) {
            this.dcName = dcName;
            this.status = status;
            this.msg = msg;
        }

        public String getStatus() {
            return status;
        }

        public String getMsg() {
            return msg;
        }

        public String getDcName() {
            return dcName;
        }

        public void setDcName(String dcName) {
            this.dcName = dcName;
        }
    }

    /**
     * Triggers the metadata rebuild for one data center, then polls its task log until the status
     * leaves RUNNING or the retry limit is reached. call() never throws; every outcome comes back
     * as a RebuildResponse.
     */
    private static class AfterDCPoll implements Callable<RebuildResponse> {

        private String tenantAlias;
        private String mserviceUrl;
        private String dcName;
        private String dcId;
        private String updateId;
        private String ver;
        private String isv;

        private String appGroup;

        private boolean allAppGray;

        //接收返回的重建日志id
        private String taskId;
        //mService接口调用所需要的accessToken.
        private String accessToken;
        //重建返回执行失败
        private boolean failed;

        private RequestContext rc;
        private UpgradeLoggerHelper loggerHelper;

        /**
         * rc is built on the submitting thread and restored at the start of call(), because pool
         * threads do not carry the caller's context.
         */
        AfterDCPoll(RequestContext rc, Map<String, String> info, UpgradeLoggerHelper loggerHelper) {
            init(info);
            this.loggerHelper = loggerHelper;
            this.rc = rc;
        }

        private void init(Map<String, String> info) {
            tenantAlias = info.get("tenantAlias");
            mserviceUrl = info.get("mserviceUrl");
            dcName = info.get("dcName");
            dcId = info.get("dcId");
            updateId = info.get("updateId");
            ver = info.get("ver");
            isv = info.get("isv");
            appGroup = info.get("appGroup");
            // A missing flag defaults to false.
            allAppGray = Boolean.parseBoolean(info.getOrDefault("allAppGray", "false"));
        }

        /**
         * Gets a token, starts the rebuild and keeps the token for later polls. If the task id
         * cannot be parsed, the error is logged and taskId stays empty, and polling carries on
         * with that empty id.
         */
        private void beforePoll() throws Exception {
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, dcId, false);
            String resp = MserviceApiUtil.afterDCUpgrade(tenantAlias, mserviceUrl, accessToken, updateId, ver, isv, appGroup, allAppGray);
            this.accessToken = accessToken;
            taskId = "";
            String log = "";
            try {
                taskId = UpgradeUtil.parseBADCUpgradeTaskId(resp);
                log = MserviceApiUtil.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken, taskId, 0L);
                loggerHelper.info(String.format("数据中心 %s 正在重建，当前taskId %s 等待重建结果返回:%n%s", dcName, taskId, formatRespLog(log)));
            } catch (Exception e) {
                loggerHelper.error(String.format("获取重建任务id异常，调用返回结果resp -> %s, log -> %s \n%s", resp, log, ExceptionUtils.getExceptionStackTraceMessage(e)));
            }
        }

        /**
         * Final log fetch after polling ends. A formatted log longer than 16383 characters is cut
         * to its first 10000 plus " ...", so a 20000-character log is written as 10004 characters.
         * The 2-second pause follows the write.
         */
        private void afterPoll() throws Exception {
            String log = MserviceApiUtil.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken, taskId, 0L);
            String s = formatRespLog(log);
            if (s.length() > 16383) {
                s = s.substring(0, 10000) + " ...";
            }
            loggerHelper.info(String.format("数据中心 %s 重建结果:%n%s%n", dcName, s));
            Thread.sleep(2000);
        }

        /**
         * Up to five attempts. A response whose success flag is false moves straight to the next
         * attempt, with no pause. RUNNING returns false, and any other status returns true and
         * sets failed when it equals FAILED. An exception waits 5 seconds and retries; on the
         * fifth attempt it is rethrown. Five unsuccessful responses return false, which call()
         * treats as still running.
         */
        private boolean doPoll() throws Exception {
            String resp = "";
            for (int i = 0; i < 5; i++) {
                try {
                    resp = MserviceApiUtil.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken, taskId, 0L);
                    JSONObject respObj = JSON.parseObject(resp);
                    if (!respObj.getBoolean("success")) {
                        continue;
                    }
                    String data = respObj.getString("data");
                    int status = parseDataStatus(data);
                    // The enum holds codes as strings, so they are converted to Integer before
                    // comparing with the parsed status; for example "2" matches a status of 2.
                    if (Integer.valueOf(RebuildResponseStatus.RUNNING.getCode()).equals(status)) {
                        return false;
                    }
                    failed = Integer.valueOf(RebuildResponseStatus.FAILED.getCode()).equals(status);
                    return true;
                } catch (Exception e) {
                    loggerHelper.error(String.format("数据中心 %s 轮询异常 :%n%s%nexception:%s", dcName, resp, ExceptionUtils.getExceptionStackTraceMessage(e)));
                    if (i == 4) {
                        throw e;
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e1) {
                        // ignore
                    }
                }
            }
            return false;
        }

        /**
         * The data string is itself JSON. getInteger turns its string status such as "1" into 1
         * for comparison with the enum codes.
         */
        private int parseDataStatus(String data) {
            //"{\"status\":\"1\",\"logs\":\"...\"}"
            JSONObject dataObj = JSON.parseObject(data);
            return dataObj.getInteger("status");
        }

        /**
         * On success, returns only the logs text inside data. A response without success, or one
         * that cannot be parsed, is returned unchanged so it can still be logged.
         */
        private String formatRespLog(String resp) {
            try {
                JSONObject jsonObject = MserviceApiUtil.getJsonObject(resp);
                if (!jsonObject.getBoolean("success")) {
                    return resp;
                }
                JSONObject data = jsonObject.getJSONObject("data");
                return data.getString("logs");
            } catch (Exception e) {
                loggerHelper.error(String.format("解析返回结果异常，返回内容[%s] \n%s", resp, ExceptionUtils.getExceptionStackTraceMessage(e)));
                return resp;
            }
        }

        /**
         * Polls at most 120 times with a 25–30 second random wait between polls, about 50 to 60
         * minutes in total. Reaching the limit raises an exception. Any exception, including a
         * timeout, becomes an ERROR response carrying the stack trace. A finished rebuild gives
         * FAILED when doPoll saw the failed status, and SUCCESS otherwise.
         */
        @Override
        public RebuildResponse call() {
            RequestContextCreator.restoreForThreadPool(rc);
            //重试最大次数
            int maxRetryTimes = 24 * 5;
            // Adds up to 5 seconds of random jitter to each poll interval so parallel tasks do not
            // all poll at the same moment.
            SecureRandom random = new SecureRandom();
            int count = 0;
            try {
                beforePoll();
                while (count < maxRetryTimes) {
                    count++;
                    if (doPoll()) {
                        break;
                    }
                    //轮询间隔时间
                    Thread.sleep(random.nextInt(5000) + 25000);
                }
                if (count == maxRetryTimes) {
                    throw new InterruptedException("获取重建状态失败，超过最大等待时间1小时。");
                }
                afterPoll();
            } catch (Exception e) {
                LOGGER.error("元数据重建异常： 数据中心 {}", dcName, e);
                loggerHelper.error(String.format("元数据重建异常： 数据中心 %s \n%s", dcName, ExceptionUtils.getExceptionStackTraceMessage(e)));
                return new RebuildResponse(dcName, RebuildResponseStatus.ERROR.getCode(), ExceptionUtils.getExceptionStackTraceMessage(e));
            }

            // failed is set only by doPoll when polling finishes with the FAILED status.
            if (failed) {
                return new RebuildResponse(dcName, RebuildResponseStatus.FAILED.getCode(), RebuildResponseStatus.FAILED.getDesc());
            }
            return new RebuildResponse(RebuildResponseStatus.SUCCESS.getCode(), "success");
        }
    }

    /**
     * Builds one task map per data center in the patch's DM list. The service URL is looked up
     * once for the environment, and the tenant alias is looked up per data center.
     */
    private List<Map<String, String>> toTaskCollect(long envId, long updateId, PatchInfo patchInfo, UpgradeParam upgradeParam) {
        List<Map<String, String>> res = new LinkedList<>();
        String mserviceUrl = UpgradeUtil.getMserviceUrl(envId);
        for (Map<String, Object> dcDMs : patchInfo.getDms()) {
            DataCenter dc = (DataCenter) dcDMs.get("datacenter");
            String centerId = String.valueOf(dc.getCenterId());
            String tenantAlias = TenantService.getTenantNumByTenantId(dc.getTenantId());
            Map<String, String> info = new HashMap<>();
            info.put("tenantAlias", tenantAlias);
            info.put("mserviceUrl", mserviceUrl);
            info.put("dcName", dc.getDcName());
            info.put("dcId", centerId);
            info.put("updateId", String.valueOf(updateId));
            info.put("ver", patchInfo.getVer());
            info.put("isv", patchInfo.getIsv());
            info.put("envId", String.valueOf(envId));
            info.put("appGroup", upgradeParam.getAppGroup());
            info.put("allAppGray", String.valueOf(upgradeParam.isAllAppGray()));
            res.add(info);
        }
        return res;
    }

    /**
     * 升级后重建dc步骤
     *
     * @param upgradeParam upgradeParam
     * @param patchInfo    patchInfo
     * @return 是否成功
     */
    public boolean afterDCUpgrade(UpgradeParam upgradeParam, PatchInfo patchInfo, long updateId, long envId) {
        // Submits one AfterDCPoll per data center to an executor sized by the environment's
        // rebuild parallel setting, then collects the results as they finish. The sequence
        // progress is set to 25 after submitting and to 50 after collecting.
        UpgradeLoggerHelper loggerHelper = new UpgradeLoggerHelper(envId, updateId, ProcessCode.AFTER_DC_UPDATE);
        // Created here, on the calling thread, so each pool task can restore this context.
        RequestContext rc = RequestContextCreator.createForThreadPool();
        int parallelSize = EnvironmentService.getRebuildParallelSize(envId);
        List<RebuildResponse> responses = new LinkedList<>();

        List<Map<String, String>> tasks = toTaskCollect(envId, updateId, patchInfo, upgradeParam);
        ExecutorService executor = ExecutorFactory.getRebuildExecutor(updateId, parallelSize);
        CompletionService<RebuildResponse> completionService = new ExecutorCompletionService<>(executor);
        tasks.forEach(info -> completionService.submit(new AfterDCPoll(rc, info, loggerHelper)));
        //进度 25
        UpdateService.updateSeqProcessInfo(updateId, ProcessCode.AFTER_DC_UPDATE.getProcessCode(), 25);
        // take() is called once per submitted task and returns them in completion order, not
        // submission order. A task whose result cannot be read is logged, and the loop continues.
        for (int i = 0; i < tasks.size(); i++) {
            try {
                Future<RebuildResponse> future = completionService.take();
                RebuildResponse rebuildResponse = future.get();
                responses.add(rebuildResponse);
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.error("get rebuild task error, {}", e.getMessage());
            }
        }

        // Every task has already been taken by this point, so shutdown only releases the
        // executor's threads.
        executor.shutdown();
        //进度 50
        UpdateService.updateSeqProcessInfo(updateId, ProcessCode.AFTER_DC_UPDATE.getProcessCode(), 50);
        return resolveRebuildResponse(responses, loggerHelper);
    }

    /**
     * Any status other than SUCCESS, including FAILED and ERROR, fails the whole step and adds
     * that data center's name to the report. Progress 75 is recorded before the summary is logged.
     */
    private boolean resolveRebuildResponse(List<RebuildResponse> responses, UpgradeLoggerHelper loggerHelper) {
        boolean success = true;
        List<String> failedDC = new ArrayList<>();
        for (RebuildResponse response : responses) {
            if (!RebuildResponseStatus.SUCCESS.getCode().equals(response.getStatus())) {
                success = false;
                failedDC.add(response.getDcName());
            }
        }
        //进度 75
        UpdateService.updateSeqProcessInfo(loggerHelper.getUpdateId(), ProcessCode.AFTER_DC_UPDATE.getProcessCode(), 75);
        if (failedDC.isEmpty()) {
            loggerHelper.info("所有数据中心重建成功。");
        } else {
            loggerHelper.info(String.format("数据中心%s重建失败。", failedDC.toString()));
        }
        return success;
    }


    /**
     * Elapsed time between startTime and now, both taken from TimeServiceHelper.getTimeStamp, in
     * that method's units.
     */
    private long getCostTime(long startTime) {
        return (TimeServiceHelper.getTimeStamp() - startTime);
    }

    /**
     * FAILED, SUCCESS and RUNNING codes are compared with the status value the rebuild log service
     * returns. ERROR is produced only inside call() when polling throws.
     */
    private enum RebuildResponseStatus {
        FAILED("0", "执行失败"),
        SUCCESS("1", "执行成功"),
        RUNNING("2", "执行中"),
        ERROR("500", "解析状态异常");

        private String code;
        private String desc;

        RebuildResponseStatus(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public String getCode() {
            return code;
        }
    }
}
