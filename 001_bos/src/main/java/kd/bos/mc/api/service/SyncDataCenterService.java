/*
 * Synchronises one data center on request. After the base checks, the center is loaded by id and
 * must have a sys database source. Unless enable is true, every one of its databases must also be
 * created. SyncDataCenterUpdater then does the work, the center is marked as synchronised and the
 * operation is logged. A failure during synchronisation returns only the exception message, while
 * the full stack trace goes to the class logger.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.tenant.SyncDataCenterUpdater;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 同步数据中心信息服务
 */
@McApiAuth(type = 5)
public class SyncDataCenterService extends McApiService {

    /**
     * 数据中心ID
     * long
     * 必填
     */
    @McApiParam
    public long dataCenterId;

    /**
     * 是否强制同步
     * boolean
     * 默认false
     * 入参为true时：不检查分库是否全部创建完成
     * 入参为false时：当数据中心下建库未全部完成时，不允许同步
     */
    @McApiParam(notNull = false)
    public boolean enable = false;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(SyncDataCenterService.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        DataCenter dataCenter = DataCenterService.getDataCenterById(dataCenterId);
        if (dataCenter == null) {
            return error("该编号[" + dataCenterId + "]的数据中心不存在。");
        }

        // 获取 sys 库
        DynamicObject sysDBObject = DbSourceService.getSysDbSource(dataCenter.getDataBaseList());
        if (Objects.isNull(sysDBObject)) {
            return error("未配置系统库(sys)，请先配置完整再重试");
        }

        // enable=true skips only this creation check; the sys source check above still applies.
        if (!this.enable && !DataCenterService.completedDBCrate(dataCenter.getDataBaseList())) {
            return error("该编号[" + dataCenterId + "]数据中心下的所有分库未全部完成创建，不允许同步。");
        }
        // True only when the center has a linked company whose key file is non-empty; a missing
        // company or an empty key file gives false.
        boolean needYZJ = dataCenter.getYzjCompany() != null && StringUtils.isNotEmpty(dataCenter.getYzjCompany().getKeyFile());
        try {
            // 同步
            SyncDataCenterUpdater.synchronizeDataCenter(dataCenter, needYZJ, dataCenter.isSynchronize());
            // The synchronised flag is written only after synchronisation returns normally, so a
            // failed run leaves it unchanged.
            DataCenterService.updateHasSynchronized(dataCenter.getCenterId(), CommonUtils.getBooleanValue(true));
            String msg = "调用提交同步数据中心接口[" + dataCenter.getDcName() + "]同步成功。";
            Tools.addLog("mc_datacenter_entity", "同步", msg);
            return success(msg, null);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
    }
}
