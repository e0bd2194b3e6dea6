/*
 * Reports, for one data center, whether each of its database instances exists. The
 * mc_datacenter_db_entity rows for dcId are read. Each row's dbsource connection id and dbinstance
 * name go to getDBStatus, which checks them through a SqlHelper opened on that connection. The
 * result is an array of dbInstance/status objects in query order.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 查询某个数据中心下各分库实例是否存在
 */
@McApiAuth(type = 5)
public class GetDBStatus extends McApiService {


    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity",field = "id")
    public long dcId;


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        DynamicObjectCollection dbInstances = QueryServiceHelper.query(
                "mc_datacenter_db_entity", "datacenterid,dbinstance,dbsource", new QFilter[]{new QFilter("datacenterid", "=", dcId)});
        JSONArray result = new JSONArray();
        for (DynamicObject dbInstance : dbInstances) {
            // A data center with no rows yields an empty array with success, not an error; each
            // row costs one connection lookup plus up to two existence checks.
            boolean status = getDBStatus(dbInstance.getLong("dbsource"), dbInstance.getString("dbinstance"));
            JSONObject json = new JSONObject();
            json.put("dbInstance",dbInstance.getString("dbinstance"));
            json.put("status",status);
            result.add(json);
        }
        return success(result);
    }

    /**
     * 获取库信息
     * @param dbid 数据库连接id
     * @param dbInstance 库名
     * @return 连接实例与库均存在时为true
     */
    private boolean getDBStatus(long dbid, String dbInstance){
        // An unknown connection id returns false without touching any database.
        DynamicObject dbConnection = DbConnectionService.getDbConnection(dbid);
        //连接信息为空
        if (Objects.isNull(dbConnection)){
            return false;
        }
        SqlHelper sqlHelper = new SqlHelper(dbConnection);
        String ins4DbConnection = dbConnection.getString("instancename");
        if (StringUtils.isEmpty(ins4DbConnection)){
            ins4DbConnection = StringUtils.getEmpty();
        }
        // Both the connection's own instance and the target library must exist; && short-circuits,
        // so the second dbExists runs only when the first one passes.
        return sqlHelper.dbExists(ins4DbConnection) && sqlHelper.dbExists(dbInstance);

    }


}
