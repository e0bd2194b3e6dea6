/*
 * Accepts an API request for a gray (staged, per application group) upgrade built from DM packages
 * and hands it to FlowControl once every check passes. The flow runs in order: read the data JSON,
 * build the package URLs, run the gray checks, resolve the data centers, compare versions, then
 * build PatchInfo and UpgradeParam and start the upgrade. The request fields are shared state:
 * envId must be set before grayParamValidate because every lookup there uses it, and
 * grayParamValidate may switch allAppGray to true. That switch then forces all enabled data
 * centers to take part. Failures return an error: code 629 for gray-parameter checks, 625 for a
 * version that is too low, 609 for upgrade errors, and no code for input problems.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.DMVersionComparator;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayPatchXmlUtil;
import kd.bos.mc.upgrade.gray.GrayUpgradeException;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * <p>
 * DM相关的API接口也需要做兼容，接口尽量保证原始格式基础上增加必要的入参
 */
@McApiAuth(type = 5)
public class GrayUpgradeForDM extends McApiService implements DMComposer {

    /**
     * Taken from the request key "number" and turned into envId at the start of doCustomService.
     */
    @McApiParam(name = "number")
    public String envNum; // 环境编码

    /**
     * Must hold pathUrl and at least one of fileName or dmList; upgradeScope is optional and only
     * used with fileName.
     */
    @McApiParam(name = "data")
    public JSONObject dataJson;

    /**
     * Checked by DMVersionComparator against the chosen data centers; a lower version is rejected
     * with code 625.
     */
    @McApiParam
    public String version; // 升级版本号,例如 7.1

    @McApiParam
    public String prodNum; // 产品类型

    /**
     * 是否全应用灰度(true:全应用灰度,false:部分应用灰度)
     * <pre>
     * 为空时，认为是部分应用灰度,不为空则按该字段值的方式进行灰度
     * </pre>
     */
    @McApiParam(notNull = false)
    public boolean allAppGray = false;

    /**
     * 允许为空，为空时，该集群下所有启用的数据中心都参与灰度升级
     */
    @McApiParam(notNull = false)
    public String dcIds;

    /**
     * Marked optional, but grayParamValidate rejects an empty value, so in practice it is
     * required; its format is checked by GrayAppUtils.validate.
     */
    @McApiParam(notNull = false)
    public String appGroup;

    /**
     * Required together with appGroup by grayParamValidate, then attached to the PatchInfo.
     */
    @McApiParam(notNull = false)
    public String appIds;

    /**
     * Filled from envNum before grayParamValidate, getEnableDcIds and getPatchInfo, all of which
     * read it.
     */
    private Long envId;

    private final static Logger LOGGER = LoggerBuilder.gotLogger(GrayUpgradeForDM.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        // Base request check; on failure the message it recorded is returned as the error.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        envId = EnvironmentService.getEnvironmentId(envNum);

        String pathUrl = dataJson.getString("pathUrl"); //diff包远程所在目录地址
        String fileName = dataJson.getString("fileName"); //文件名，例如:["xxx.tar.gz,yyy.tar.gz"]
        String dmList = dataJson.getString("dmList"); //DM包列表
        String upgradeScope = dataJson.getString("upgradeScope"); //升级范围
        if (StringUtils.isEmpty(pathUrl)) {
            return error("必须传入文件目录地址(pathUrl)");
        }

        // 限制http协议文件
        if (!pathUrl.startsWith("http")) {
            return error("只支持传入Http地址(pathUrl)：" + pathUrl);
        }

        if (StringUtils.isEmpty(fileName) && StringUtils.isEmpty(dmList)) {
            return error("参数(fileName)和参数(dmList)不能都为空");
        }

        List<String> urls;
        try {
            // When dmList is present it wins and fileName and upgradeScope are ignored; only with
            // an empty dmList are the URLs built from fileName and upgradeScope.
            if (StringUtils.isEmpty(dmList)) {
                urls = dmUrlsCompose(pathUrl, fileName, upgradeScope);
            } else {
                urls = dmUrlsCompose(pathUrl, dmList);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error("读取DM包列表文件失败:" + e.getMessage());
        }


        try {
            // grayParamValidate may set allAppGray to true, so it must run before the data-center
            // choice below.
            grayParamValidate();
        } catch (GrayUpgradeException e) {
            return error(629, e.getMessage());
        }

        //获取启用的数据中心
        if (allAppGray || StringUtils.isEmpty(dcIds)) {
            dcIds = String.join(",", EnvironmentService.getEnableDcIds(envId));
        }

        //版本号校验
        DMVersionComparator versionComparator = new DMVersionComparator(prodNum, Arrays.asList(dcIds.split(",")));
        if (!versionComparator.doCompare(version)) {
            return error(625, String.format("传入版本号%s小于当前升级数据中心版本，请修改版本后重新升级", version));
        }

        //该升级方法没有执行器列表，后台默认传入该方法的默认数据结构
        Map<String, Object> executeUnitMap = genExecuteUnitMap();
        LOGGER.info(String.format("升级接口所有入参：envId -> {%s}, urls -> {%s}", envId, urls));

        JSONObject result;
        try {
            PatchInfo patchInfo = UpgradeUtil.getPatchInfo(envId, urls, version, dcIds, prodNum);
            // The data centers recorded as upgraded come from the keys of the per-data-center DM
            // counts in patchInfo, not from dcIds.
            String updateDC = String.join(",", patchInfo.getDcsDmCount().keySet());
            // The gray group is attached to patchInfo before patchInfo is placed into the
            // UpgradeParam.
            UpgradeUtil.injectGrayAppGroup(patchInfo, appGroup, appIds);
            LOGGER.info(String.format("injectGrayAppGroup: appGroup -> %s  appIds -> %s", appGroup, appIds));
            UpgradeParam upgradeParam = new UpgradeParam(envId, dcIds, null, null, executeUnitMap);
            upgradeParam.setPatchInfo(patchInfo);
            upgradeParam.setFromApi(true);
            upgradeParam.setGrayUpgrade(true);
            upgradeParam.setAppGroup(appGroup);
            upgradeParam.setAllAppGray(allAppGray);
            upgradeParam.setUpgradeDc(updateDC);
            upgradeParam.setUpgradeType(UpgradeType.GRAY.getCode());
            Tools.addLog("mc_update_choice", "升级", "调用兼容灰度升级接口升级");
            result = FlowControl.getFlowControl().grayUpgrade(upgradeParam);
        } catch (KDException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(609, e.getMessage());
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(609, "升级错误:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return success(result);
    }

    /**
     * 灰度升级参数校验
     *
     * @throws GrayUpgradeException
     */
    private void grayParamValidate() throws GrayUpgradeException {
        // Both values are needed; if either one is empty, the request is rejected before any
        // cluster lookup.
        if (StringUtils.isEmpty(appGroup) || StringUtils.isEmpty(appIds)) {
            throw new GrayUpgradeException("必须传入参数(appGroup 和 appIds)");
        } else {
            //校验appGroup格式
            if (!GrayAppUtils.validate(appGroup)) {
                throw new GrayUpgradeException("传入appGroup格式不合法,需以g开头且以五位数字组成。如：g00011");
            }

            // 是否启用灰度升级
            if (!GrayAppUtils.enableGrayUpgrade(envId)) {
                throw new GrayUpgradeException("当前集群未启用灰度升级，不可进行灰度升级");
            }

            // A full gray request is refused if an unfinished full gray exists under another
            // appGroup, or if any product is still graying under another appGroup.
            if (allAppGray) {
                //存在不同于传入的版本标识的全应用灰度版本记录: 报错 | 不包含全应用灰度版本记录:存在不同于传入的版本标识的普通灰度版本记录 则报错
                if (GrayAppUtils.existsDiffAllAppGrayAppGroup(envId, appGroup)) {
                    String allAppGrayAppGroup = GrayAppUtils.getAllAppGrayAppGroup(envId);
                    throw new GrayUpgradeException(String.format("已有平台版本标识为%s的灰度升级未完成灰度，" +
                                    "不能进行该补丁(版本标识：%s)进行灰度升级；", allAppGrayAppGroup, appGroup));
                } else if (GrayAppUtils.existsDiffAppGroupGrayingProd(envId, appGroup)) {
                    throw new GrayUpgradeException("存在不同版本标识的灰度升级记录，请先完成已有的灰度升级再进行全应用灰度。");
                }
            } else {
                //最早升级为全应用灰度，后续为部分应用灰度 ==>> 传入与全应用灰度版本标识不一致 报错 | 传入与全应用灰度版本标识一致 则变更本次为全应用灰度升级(本次精度为：同一集群&同一应用集版本标识)
                if (GrayAppUtils.existsAllAppGrayAppGroup(envId)) {
                    String allAppGrayAppGroup = GrayAppUtils.getAllAppGrayAppGroup(envId);
                    if (!allAppGrayAppGroup.equals(appGroup)) {
                        throw new GrayUpgradeException(String.format("已有平台版本标识为%s的灰度升级未完成灰度，" +
                                "不能进行该补丁(版本标识：%s)进行灰度升级；", allAppGrayAppGroup, appGroup));
                    } else {
                        //传入与全应用灰度版本标识一致 则变更本次为全应用灰度升级
                        allAppGray = true;
                    }
                } else {
                    //并非全应用灰度升级：校验已存在的版本标识
                    GrayPatchXmlUtil.validateExistAppGroup(envId, appGroup);
                }
            }

            //校验产品编码
            GrayPatchXmlUtil.validateProdNum(envId, prodNum);
        }
    }

    @Override
    public Map<String, Object> genExecuteUnitMap() {
        return UpgradeUtil.grayExecuteUnitMap0();
    }
}
