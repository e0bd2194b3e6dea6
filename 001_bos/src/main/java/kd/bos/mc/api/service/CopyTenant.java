/*
 * Creates a new tenant by copying an existing one into a chosen cluster. After base validation it
 * refuses a tenant number that is already used, then loads the target cluster and the source
 * tenant. It builds a new tenant with a fresh id, number, timestamps and signature, links it to
 * the cluster, saves it and logs the operation.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 复制租户
 *
 */
@McApiAuth(type = 5)
public class CopyTenant extends McApiService {

    @McApiParam
    @McApiOrm(entity = "mc_tenants", field = "billno")
    public String oldTenantNumber;

    @McApiParam(length = 30)
    public String tenantNumber;

    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String clusterNumber;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        if(TenantService.isExistNumber(this.tenantNumber, 0L)){
            return error("租户编码[" + this.tenantNumber +"]已存在，不能重复");
        }
        // Only the number column is loaded; the record serves as the reference stored in the new
        // tenant's cluster field.
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "number",
                new QFilter[]{new QFilter("number", "=", this.clusterNumber)});
        DynamicObject oldTenant = BusinessDataServiceHelper.loadSingle("mc_tenants", getTenantColumns(),
                new QFilter[]{new QFilter("billno", "=", this.oldTenantNumber)});
        DynamicObject newTenant = copyTenantColumns(oldTenant, this.tenantNumber);
        // The cluster comes from the request, not from the source tenant, so the copy can land in
        // a different cluster.
        newTenant.set("cluster",env);
        SaveServiceHelper.save(new DynamicObject[] { newTenant });
        Tools.addLog("mc_tenants","新增","调用接口复制新增租户["+this.tenantNumber+"]成功");
        return success(null);
    }

    /**
     * Lists the fields and entry rows read from the source tenant, including the language entry
     * fields and the key/value configuration rows copied in copyTenantColumns.
     */
    private static String getTenantColumns() {
        return "mc_tenants,billno,name,cluster,signature,timezone,language,languageentry,"
                + "languageentry.langid,languageentry.langnumber,languageentry.langname,languageentry.isdefault,"
                + "joinimprovement,newlicense,licensesource,entryentity1,key,value,languageentry.seq";
    }

    /**
     * Returns an unsaved tenant. The signature is derived from the new number and the string form
     * of the new creation time, so both must be set before it is generated, and it differs from
     * the source tenant's signature. License and data center counters start at 0. Language and
     * configuration rows are recreated with addNew, copying only their listed fields.
     */
    private static DynamicObject copyTenantColumns(DynamicObject tenant, String tenantNumber) {
        DynamicObject newTenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        newTenant.set("id", CommonUtils.createRandomID());
        newTenant.set("name",tenant.get("name"));
        newTenant.set("billno",tenantNumber);
        newTenant.set("createtime",new Date());
        newTenant.set("modifytime",new Date());
        String signature = LicenseUtil.generateSignature(newTenant.getString("billno"), newTenant.getString("createtime"));
        newTenant.set("signature", signature);
        newTenant.set("name",tenant.get("name"));
        newTenant.set("timezone",tenant.get("timezone"));
        newTenant.set("language",tenant.get("language"));
        newTenant.set("joinimprovement",tenant.get("joinimprovement"));
        newTenant.set("newlicense",tenant.get("newlicense"));
        newTenant.set("licensesource",tenant.get("licensesource"));
        newTenant.set("licensenum",0);
        newTenant.set("datacenternum",0);

        DynamicObjectCollection oldLanguages = tenant.getDynamicObjectCollection("languageentry");
        DynamicObjectCollection newLanguages = newTenant.getDynamicObjectCollection("languageentry");
        for (DynamicObject oldLanguage : oldLanguages) {
            DynamicObject newLanguage = newLanguages.addNew();
            newLanguage.set("langid", oldLanguage.get("langid"));
            newLanguage.set("langnumber", oldLanguage.get("langnumber"));
            newLanguage.set("langname", oldLanguage.get("langname"));
            newLanguage.set("isdefault", oldLanguage.get("isdefault"));
        }

        // The entryentity1 rows hold key/value pairs; each becomes a new row in the copy.
        DynamicObjectCollection oldConfs = tenant.getDynamicObjectCollection("entryentity1");
        DynamicObjectCollection newConfs = newTenant.getDynamicObjectCollection("entryentity1");
        for (DynamicObject oldConf : oldConfs) {
            DynamicObject newConf = newConfs.addNew();
            newConf.set("key", oldConf.get("key"));
            newConf.set("value", oldConf.get("value"));
        }
        return newTenant;
    }

}
