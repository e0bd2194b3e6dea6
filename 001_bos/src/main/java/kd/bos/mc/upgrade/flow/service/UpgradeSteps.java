/*
 * Defines the child steps shown in an upgrade step's detail and records their state changes.
 * getDetailSteps builds, per process code, a JSON object mapping each step key to its seq, name,
 * state and costTime, every step starting in the unknown state with zero cost. The update methods
 * set a step's state, and for finished or failed steps its cost, then pass it to
 * UpdateService.updateSteps with the process code and step key; the StepProgressRecord overloads
 * take these from the record's child step.
 */
package kd.bos.mc.upgrade.flow.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.StepProgressRecord;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;

/**
 * 升级详情步骤
 */
public class UpgradeSteps {

    /**
     * Step keys used both as keys of the detail JSON and as the stepKey given to
     * UpdateService.updateSteps.
     */
    public static final String STEP_CLEAN_APPSTORE = "cleanAppstore";
    public static final String STEP_UPDATE_APPSTORE = "updateAppstore";
    public static final String STEP_CHECK_RS = "checkRs";
    public static final String STEP_UPLOAD_UNZIP_FILE = "uploadAndUnzipFile";
    public static final String STEP_UNZIP_FILE = "unzipFile";
    public static final String STEP_CHECK_CONFIG = "checkConfig";
    public static final String STEP_DOWNLOAD_FILE = "downloadFile";
    public static final String STEP_UPLOAD_FILE = "uploadFile";
    public static final String STEP_RESTART_ENV = "restartEnv";
    public static final String STEP_CHECK_ENV_STATUS = "checkEnvStatus";
    public static final String STEP_REBUILD_METADATA = "rebuildMetadata";

    // ****************************** 步骤更新 ******************************

    // 开始更新

    public static void updateUpdatingStep(long updateId, StepProgressRecord record) {
        // Marks the record's own step content as updating and passes the child step's initial
        // progress as the progress value.
        JSONObject step = record.stepContent();
        step.put("state", UpgradeStatus.UPDATING.getStatus());
        ChildStep childStep = record.childStep();
        UpdateService.updateSteps(updateId, childStep.relation().getProcessCode(), childStep.number(), step, childStep.initProgress());
    }

    // 更新成功

    // <--- 右侧详情记录日志
    public static void updateSuccessStep(long updateId, StepProgressRecord record, long costTime) {
        // Reads the process code and step key from the record's child step, then follows the same
        // path as the String overloads through updateStepStatus.
        ChildStep childStep = record.childStep();
        updateStepStatus(updateId, childStep.relation().getProcessCode(), childStep.number(),
                record.stepContent(), UpgradeStatus.SUCCESS.getStatus(), costTime);
    }

    public static void updateFailedStep(long updateId, StepProgressRecord record, long costTime) {
        ChildStep childStep = record.childStep();
        updateStepStatus(updateId, childStep.relation().getProcessCode(), childStep.number(),
                record.stepContent(), UpgradeStatus.FAILED.getStatus(), costTime);
    }
    // --->

    // <--- 子步骤更新下一个以及运行中的步骤
    public static void updateSuccessStep(long updateId, String processCode, String stepKey, JSONObject step, long costTime) {
        updateStepStatus(updateId, processCode, stepKey, step, UpgradeStatus.SUCCESS.getStatus(), costTime);
    }

    public static void updateUpdatingStep(long updateId, String processCode, String stepKey, JSONObject step, int process) {
        // Unlike updateStepStatus, no costTime is written and the caller's process value is passed
        // through.
        step.put("state", UpgradeStatus.UPDATING.getStatus());
        UpdateService.updateSteps(updateId, processCode, stepKey, step, process);
    }

    public static void updateFailedStep(long updateId, String processCode, String stepKey, JSONObject step, long costTime) {
        updateStepStatus(updateId, processCode, stepKey, step, UpgradeStatus.FAILED.getStatus(), costTime);
    }
    // --->

    public static void updateStepStatus(long updateId, String processCode, String stepKey,
                                        JSONObject step, String status, long costTime) {
        // The given step object is changed in place, so the caller's JSON holds the new state
        // afterwards.
        step.put("state", status);
        // A cost of zero or less is stored as 1, so a finished step never shows the 0 set by
        // createStep. Example: 0 or −5 become 1; 250 stays 250.
        step.put("costTime", costTime <= 0 ? 1 : costTime);
        // Finished and failed steps always pass 0 as progress.
        UpdateService.updateSteps(updateId, processCode, stepKey, step, 0);
    }


    // ****************************** 步骤明细 ******************************

    public static JSONObject getDetailSteps(String code, Environment environment, PatchInfo patchInfo) {
        // Returns null for any code not listed. patchInfo is read only for jarHotSwap and
        // environment only for staticResourse, so they are not dereferenced for other codes.
        JSONObject steps = null;
        switch (code) {
            case "appstoreUpdate":
                steps = getAppstoreUpdateSteps();
                break;
            case "jarHotSwap":
                steps = getJarHotSwapSteps(patchInfo.getDataCenters());
                break;
            case "staticResourse":
                steps = getStaticResourceUpdateSteps(environment);
                break;
            case "appsRestart":
                steps = getAppsRestartSteps();
                break;
            case "tipsRestart":
                steps = getTipsRestartSteps();
                break;
            case "afterDCUpdate":
                steps = getAfterDcUpdateSteps();
                break;
            default:
                break;
        }
        return steps;
    }

    private static JSONObject getAppstoreUpdateSteps() {
        JSONObject steps = new JSONObject();
        createStep(steps, 1, STEP_CLEAN_APPSTORE, "历史文件清理");
        createStep(steps, 2, STEP_UPDATE_APPSTORE, "更新应用仓库");
        return steps;
    }

    private static JSONObject getJarHotSwapSteps(List<DataCenter> dataCenters) {
        JSONObject steps = new JSONObject();
        int seq = 1;
        // One step per data center, keyed deploy_ plus its id and numbered from 1 in list order.
        // Example: centers 7 and 9 give deploy_7 with seq 1 and deploy_9 with seq 2. Repeated ids
        // leave one entry, as put replaces the key.
        for(DataCenter dataCenter : dataCenters){
            long dcId = dataCenter.getCenterId();
            createStep(steps, seq, "deploy_" + dcId, String.format("数据中心【%d】热部署", dcId));
            seq++;
        }
        return steps;
    }

    private static JSONObject getStaticResourceUpdateSteps(Environment environment) {
        JSONObject steps = new JSONObject();
        UploadInfo uploadInfo = UploadFactory.get(environment.getId());
        boolean isNginxServer = uploadInfo.isNginxServer();
        boolean isWindows = uploadInfo.isWindows();

        createStep(steps, 1, STEP_CHECK_RS, "检查静态资源内容");
        // Windows is checked before nginx, so a Windows host gets the combined upload-and-unzip
        // step even if it is also an nginx server. Both short branches place their step at seq 2.
        if (isWindows) {
            createStep(steps, 2, STEP_UPLOAD_UNZIP_FILE, "上传并解压静态资源文件");
        } else if (isNginxServer) {
            createStep(steps, 2, STEP_UNZIP_FILE, "解压静态资源文件");
        } else {
            // Other hosts check configuration, download and upload before unzipping, so unzipFile
            // has seq 5 here but seq 2 on nginx.
            createStep(steps, 2, STEP_CHECK_CONFIG, "检查环境配置");
            createStep(steps, 3, STEP_DOWNLOAD_FILE, "从补丁仓库下载静态资源文件");
            createStep(steps, 4, STEP_UPLOAD_FILE, "上传静态资源文件");
            createStep(steps, 5, STEP_UNZIP_FILE, "解压静态资源文件");
        }
        return steps;
    }

    private static JSONObject getAppsRestartSteps() {
        JSONObject steps = new JSONObject();
        createStep(steps, 1, STEP_RESTART_ENV, "重启服务");
        createStep(steps, 2, STEP_CHECK_ENV_STATUS, "检查服务状态");
        return steps;
    }

    private static JSONObject getTipsRestartSteps() {
        JSONObject steps = new JSONObject();
        createStep(steps, 1, STEP_RESTART_ENV, "重启服务");
        return steps;
    }

    private static JSONObject getAfterDcUpdateSteps() {
        JSONObject steps = new JSONObject();
        createStep(steps,1, STEP_REBUILD_METADATA, "重建元数据");
        return steps;
    }

    /**
     * seq records each step's display position independently of key order; a repeated number would
     * replace the earlier step.
     */
    private static void createStep(JSONObject steps, int seq, String number, String name) {
        JSONObject step = new JSONObject();
        step.put("seq", seq);
        step.put("name", name);
        step.put("state", UpgradeStatus.UNKNOWN.getStatus());
        step.put("costTime", 0);
        steps.put(number, step);
    }
}
