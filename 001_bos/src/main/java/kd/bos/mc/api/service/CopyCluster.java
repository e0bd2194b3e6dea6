/*
 * Creates a new cluster by copying an existing one. After base validation it rejects the request
 * when another cluster already has the new number or the new name. Otherwise it loads the source
 * cluster with the columns listed in getEnvColumns and builds a fresh record from it. It then
 * applies the new number and name, saves the record and writes an operation log.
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
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 复制集群
 *
 */
@McApiAuth(type = 5)
public class CopyCluster extends McApiService {


    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String oldClusterNumber;

    @McApiParam(length = 60)
    public String clusterNumber;

    @McApiParam(length = 100)
    public String clusterName;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // The two filters are joined with or, so a clash on either the number or the name alone is
        // enough to refuse the request.
        if(QueryServiceHelper.exists("mc_environment_entity",
                new QFilter[]{new QFilter("number", "=", clusterNumber).or(new QFilter("name","=",clusterName))})){
            return error(602, "集群编码或名称已存在，不能重复");
        }
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", getEnvColumns(),
                new QFilter[]{new QFilter("number", "=", this.oldClusterNumber)});
        DynamicObject newEnv = copyEnvColumns(env);
        newEnv.set("number",this.clusterNumber);
        newEnv.set("name",this.clusterName);
        SaveServiceHelper.save(new DynamicObject[] { newEnv });
        Tools.addLog("mc_environment_entity","新增","调用接口复制新增集群["+this.clusterNumber+"]成功");
        return success(null);
    }

    /**
     * Every field that copyEnvColumns reads appears in this list. A field added to the copy should
     * be added here too, so that it is selected when the source is loaded.
     */
    private static String getEnvColumns() {
        return "id,number,name,version,zkurl,zkrootpath,serviceurl,xconsoleukey,xapiclientsecret,xapiclientid,"
                + "region,cname,pid,appstoremachine,path,url,static_rs_machine,static_rs_path,status,envtype,"
                + "description,entryentity,confproperty,value,advanceconfig,advancekey,advancevalue,enable,monitordb";
    }

    /**
     * Builds an unsaved copy with a new random id used as both id and masterid, and the connection
     * and storage settings taken from the source. It also sets current timestamps, plus enable "1"
     * and status "C" whatever the source had. Number and name are left for the caller.
     */
    private static DynamicObject copyEnvColumns(DynamicObject env) {
        DynamicObject newEnv = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        Long id = CommonUtils.createRandomID();
        newEnv.set("id",id);
        newEnv.set("masterid",id);
        newEnv.set("version",env.get("version"));
        newEnv.set("zkurl",env.get("zkurl"));
        newEnv.set("zkrootpath",env.get("zkrootpath"));
        newEnv.set("serviceurl",env.get("serviceurl"));
        newEnv.set("description",env.get("description"));
        newEnv.set("envtype",env.get("envtype"));
        newEnv.set("appstoremachine",env.get("appstoremachine"));
        newEnv.set("path",env.get("path"));
        newEnv.set("url",env.get("url"));
        newEnv.set("static_rs_machine",env.get("static_rs_machine"));
        newEnv.set("static_rs_path",env.get("static_rs_path"));
        newEnv.set("path",env.get("path"));
        newEnv.set("monitordb",env.get("monitordb"));
        newEnv.set("createtime",new Date());
        newEnv.set("modifytime",new Date());
        newEnv.set("enable","1");
        newEnv.set("status","C");

        // Configuration rows and advanced rows are recreated with addNew, copying only their key
        // and value fields. The new cluster therefore gets its own rows rather than references to
        // the source's.
        DynamicObjectCollection confs = env.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection newConfs = newEnv.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection advanceConfs = env.getDynamicObjectCollection("advanceconfig");
        DynamicObjectCollection newAdvanceConfs = newEnv.getDynamicObjectCollection("advanceconfig");
        for (DynamicObject conf : confs) {
            DynamicObject newConf = newConfs.addNew();
            newConf.set("confproperty",conf.get("confproperty"));
            newConf.set("value",conf.get("value"));
        }
        for (DynamicObject advanceConf : advanceConfs) {
            DynamicObject newAdvanceConf = newAdvanceConfs.addNew();
            newAdvanceConf.set("advancekey", advanceConf.get("advancekey"));
            newAdvanceConf.set("advancevalue", advanceConf.get("advancevalue"));
        }
        return newEnv;
    }

}
