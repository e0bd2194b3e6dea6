/*
 * Handles an API request that upgrades a cluster's data centers with per-application patches. It
 * checks the request through the base class, trims the data-center IDs, and resolves the cluster
 * ID. It then normalises and checks the patch paths and picks the data centers. In whole mode it
 * replaces the paths with the directories listed under the first path on the patch warehouse
 * machine, using a shell command. Finally it builds the patch info and the upgrade parameters and
 * passes them to the flow control. Failures come back as error results rather than thrown
 * exceptions.
 */
package kd.bos.mc.api.service;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 分应用补丁升级接口
 *
 */
@McApiAuth(type = 5)
public class SepUpgradeService extends McApiService {

    /**
     * 数据中心ID，String
     * 非必填，默认集群下全部启用的数据中心
     * 多个时以英文逗号分隔
     */
    @McApiParam(notNull = false)
    public String dcIds;

    /**
     * 升级路径模式
     * 0 为默认，patchPaths 逐个作为补丁路径
     * 1 为整体，取 patchPaths 第一个路径下的各目录作为补丁路径
     */
    @McApiParam(notNull = false)
    public int pathModel = 0;

    /**
     * 是否按大表方式打包
     * 默认 false
     */
    @McApiParam(notNull = false)
    public boolean bigTablePack = false;

    /**
     * 是否忽略补丁依赖
     * 默认 false
     */
    @McApiParam(notNull = false)
    public boolean ignoreDepend = false;

    /**
     * 集群编码
     * 指定集群
     * String
     * 必填
     */
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    @McApiParam
    public String envNum;

    /**
     * 补丁存放路径的相对路径
     * List<String>
     */
    @McApiParam
    public List<String> patchPaths;

    /**
     * Separates several data-center IDs in dcIds; the trim helper also uses it to rejoin them.
     */
    private static final String DEFAULT_SEPARATOR = ",";

    private static final int PATH_MODEL_DEFAULT = 0;
    private static final int PATH_MODEL_WHOLE = 1;
    private static final Logger LOGGER = LoggerBuilder.gotLogger(SepUpgradeService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // The base-class check must pass before any request field is used.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // Drops spaces around each ID, so "1 , 2" becomes "1,2"; a null or empty value becomes "",
        // which later means every enabled data center.
        dcIds = this.trim(dcIds, DEFAULT_SEPARATOR);

        // Passed unchanged into the upgrade parameters.
        Map<String, Object> executeUnitMap = (Map<String, Object>) params.get("executeUnitMap");

        Long envId = EnvironmentService.getEnvironmentId(envNum);
        if (Objects.isNull(envId)) {
            return error("无法获取集群ID");
        }

        // 格式化路径
        this.patchPaths = this.formatPatchPaths(this.patchPaths);
        try {
            validatePath(this.patchPaths);
        } catch (Exception e) {
            return error("不合法的入参 patchPaths：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        Environment environment = EnvironmentService.getEnvironment(envId);
        List<DataCenter> dataCenters;
        // With no IDs given, every enabled data center of the cluster is used; otherwise the
        // listed ones are looked up for this cluster.
        if (StringUtils.isEmpty(dcIds)) {
            dataCenters = DataCenterService.getEnableDCByClusterID(envId);
        } else {
            dataCenters = DataCenterService.getDataCenters(envId, dcIds, true);
        }
        if (dataCenters.isEmpty()) {
            return error("集群中无相关数据中心信息");
        }
        /*
         * 整体模式下，列出第一个路径下的各补丁目录作为路径列表
         */
        if (PATH_MODEL_WHOLE == this.pathModel) {
            try {
                this.patchPaths = getPatchPaths(this.patchPaths.get(0));
            } catch (Exception e) {
                return error("路径解析异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }

        try {
            // 获取 patchInfo
            PatchInfo sepPatchInfo = UpgradeUtil.createSepPatchInfo(this.patchPaths, environment, dataCenters, this.ignoreDepend);
            Tools.addLog("mc_update_choice", "升级", "调用接口升级");
            // 执行分应用升级
            UpgradeParam upgradeParam = UpgradeParam.genSepUpgradeParam(envId, dcIds, sepPatchInfo, executeUnitMap);
            upgradeParam.setBigTablePack(this.bigTablePack);
            return success(FlowControl.getFlowControl().sepUpgrade(upgradeParam));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("升级错误:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 在补丁仓库机器上列出相对路径下的内容，最多尝试3次
     *
     * @param pathName 补丁仓库下的相对路径
     * @return 各补丁目录的相对路径列表
     */
    private List<String> getPatchPaths(String pathName) throws Exception {
        int counter = 0;
        // 补丁仓库机器
        Machine patchWarehouseMachine = UploadUtils.getPatchWarehouseMachine();
        String patchWarehousePath = UploadUtils.getPatchWarehousePath();
        // The warehouse root and the relative path are joined directly, then quoted as one shell
        // argument.
        String command = "ls " + shellQuote(patchWarehousePath + pathName);
        String splitKey = "line.separator";

        String out = "";

        // Each attempt that fails, returns a non-OK result or returns empty output throws and is
        // caught, except the third, whose exception is rethrown to the caller.
        while (counter < 3) {
            try {
                counter++;
                SCPUtils.ShellResult shellResult = SCPUtils.execShell(patchWarehouseMachine, command);
                if (SCPUtils.isResultOk(shellResult) && !StringUtils.isEmpty(shellResult.getStd_out())) {
                    out = shellResult.getStd_out();
                    break;
                }
                LOGGER.error("尝试次数:{}\nin: {}\nout: {}\nerror: {}", counter, shellResult.getStd_in(), shellResult.getStd_out(), shellResult.getStd_err());
                throw new Exception("获取分应用补丁文件路径异常");
            } catch (Exception e) {
                if (counter == 3) {
                    throw e;
                }
            }
        }
        LOGGER.info(String.format("patch paths : %s", out));
        // Splits the output on this JVM's line separator. For example, pathName "x" and the
        // listing "a" and "b" give "xa/" and "xb/" where File.separator is "/".
        return Arrays.stream(out.split(System.getProperty(splitKey)))
                .map(s -> pathName + s + File.separator)
                .collect(Collectors.toList());
    }

    /**
     * 将参数包装为单个 shell 参数
     *
     * @param value 原始参数
     * @return 以单引号包裹的参数
     */
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoting, adds an escaped quote and reopens it, so a'b
        // becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * 去除多余空格
     *
     * @param origin    原字符串
     * @param separator 分隔符
     * @return 格式化以后的字符串
     */
    private String trim(String origin, String separator) {
        if (StringUtils.isEmpty(origin)) {
            return "";
        }
        // Removes empty pieces before trimming, so a trailing comma leaves no empty entry.
        return Arrays.stream(origin.split(separator))
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .collect(Collectors.joining(separator));
    }

    private List<String> formatPatchPaths(List<String> origin) {
        // Removes null and empty entries and trims the rest before converting each through
        // Tools.getPathString.
        return origin.stream().filter(StringUtils::isNotEmpty).map(String::trim).map(Tools::getPathString).collect(Collectors.toList());
    }

    /**
     * 防止出现相对路径之类的问题
     */
    private void validatePath(List<String> paths) throws Exception {
        for (String path : paths) {
            // Splits on both slash and backslash and rejects any segment containing "..", so
            // "a/../b" and "a..b" both fail.
            String[] split = path.split("[\\\\/]");
            if (Arrays.stream(split).anyMatch(s -> s.contains(".."))) {
                throw new Exception("不合法的参数");
            }
        }
    }


}
