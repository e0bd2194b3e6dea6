/*
 * Handles an API call that adds a data center to an existing tenant. The base class first checks
 * and binds the annotated fields. The method then settles on a unique data center code and fills a
 * DataCenter model. Inside one new transaction it runs DefaultDataCenterBuilder and
 * saveDataCenter, and rolls both back if either throws. Success and failure are both written to
 * the operation log under mc_datacenter_entity, and the built DataCenter is returned on success.
 */
package kd.bos.mc.api.service;

import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.datacenter.DataCenterBuilder;
import kd.bos.mc.datacenter.DefaultDataCenterBuilder;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

@McApiAuth(type = 5)
public class CreateDataCenterService extends McApiService {

    @McApiParam(notNull = false)
    public String dataCenterNum;
    @McApiParam(notNull = false)
    public String dataCenterName;
    /**
     * The request key is tenantId, but it carries the tenant's number (the mc_tenants billno), not
     * its numeric id; the numeric id is looked up from it in doCustomService.
     */
    @McApiParam(name = "tenantId")
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String tenantNumber;

    //电话号码通用正则（手机号与固话）
    @McApiParam(regex = "(^[+](\\d{1,3})?\\-s?(13|14|15|16|17|18|19)[0-9]{9}$)|((^(13|14|15|16|17|18|19)[0-9]{9}$)|(^0[1,2]{1}\\d{1}-?\\d{8}$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)|(^0[1,2]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))", regexMsg = "电话号码格式不正确")
    public String adminPhone;
    @McApiOrm(entity = "mc_datacenter_db_rule", field = "id")
    @McApiParam
    public long templateId;

    @McApiOrm(entity = "mc_dbconnection_entity", field = "id")
    @McApiParam
    public long DBConnectionId;

    @McApiParam(notNull = false)
    public boolean isDefault;

    @McApiParam(notNull = false)
    public boolean dbReadOnly;

    /**
     * Applied to every data center created through this call.
     */
    private static final String DEFAULT_LOGIN_TYPE = "2";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // A false result means parameter checks failed, and the reason is taken from
        // getErrorMessage.
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        String dcCode;
        // A caller-supplied code must not already be in use, or the call fails with code 602;
        // without one, a code is generated from the tenant number.
        if (StringUtils.isNotEmpty(dataCenterNum)) {
            boolean exists = DataCenterService.isExistNumber(dataCenterNum, null);
            if (exists) {
                return error(602, "数据中心编码[" + dataCenterNum + "]已存在。");
            }
            dcCode = dataCenterNum;
        } else {
            dcCode = getRandomNumber();
        }

        // The name falls back to the code, so a request with neither gets a generated code used as
        // both code and name.
        String dcName = StringUtils.isEmpty(dataCenterName) ? dcCode : dataCenterName;
        DataCenter dataCenter = new DataCenter();
        long tenantId = TenantService.getTenantIdByNumber(tenantNumber);
        dataCenter.setTenantId(tenantId);
        dataCenter.setAdminPhone(adminPhone);
        dataCenter.setDefault(true);
        dataCenter.setEnable(true);
        dataCenter.setCode(dcCode);
        dataCenter.setDcName(dcName);
        // These calls overwrite the values set just above, so the model enters the builder with
        // default and enable both false; the builder receives isDefault and the enable flag
        // separately.
        dataCenter.setDefault(false);
        dataCenter.setEnable(false);
        dataCenter.setDbReadOnly(dbReadOnly);
        dataCenter.setLoginType(DEFAULT_LOGIN_TYPE);
        //默认不设置集群
        dataCenter.setEsCluster(0L);
        // TX.requiresNew gives the builder and the save their own transaction, so they commit or
        // are discarded together when the handle closes.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DataCenterBuilder dataCenterBuilder = new DefaultDataCenterBuilder(dataCenter);
                dataCenterBuilder.createTenant(tenantNumber)
                        //留空即可
                        .createYzjCompany(null)
                        //接口创建时，统一使用指定模板
                        .createDbCenterTemplate(templateId)
                        //接口创建时，统一使用指定的数据库连接
                        .createDataBase(DBConnectionId)
                        //是否默认数据中心
                        .isDefault(isDefault)
                        //创建时都是无效
                        .isEnable(Boolean.FALSE)
                        .create();
                DataCenterService.saveDataCenter(dataCenter, dataCenter.getTenantId());
            } catch (Exception saveEx) {
                // Marking rollback before the early return makes the closing handle discard
                // whatever the builder or save had already written.
                tx.markRollback();
                Tools.addLog("mc_datacenter_entity", "保存", "调用接口保存数据中心[" + dataCenter.getDcName()
                        + "]失败");
                return error("保存数据中心失败：" + saveEx.getMessage());
            }
        }
        // Reached only when neither the builder nor the save threw.
        Tools.addLog("mc_datacenter_entity", "新增", "调用创建数据中心接口创建数据中心["
                + dataCenter.getDcName() + "]成功。");
        return success(dataCenter);
    }

    /**
     * Builds tenantNumber + "_" + a random suffix from Tools.getRandom4(2), and calls itself again
     * while that code already exists; each attempt costs one existence query.
     */
    private String getRandomNumber() {
        String number = tenantNumber + "_" + Tools.getRandom4(2);
        boolean exists = DataCenterService.isExistNumber(number, null);
        if (!exists) {
            return number;
        }
        return getRandomNumber();
    }

}
