/*
 * Finds the single database key of a data center that serves a route key. The data center's
 * databases come from DbSourceService.getWriteByDcId4Api. getByDbKey first looks for rows whose
 * comma-separated dbid list contains the key. If none match, getDbKeyByRouteKey maps the route key
 * to a dbkey number and the search repeats with that number. Exactly one match is required, and
 * the single hit's number and name are returned and logged.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;

/**
 * @Description 获取数据中心下包含指定routeKey的分库信息
 **/
@McApiAuth(type = 5)
public class GetDbInstanceInfoService extends McApiService {

    @McApiParam(name = "DCID")
    public long dcId;

    @McApiParam
    public String routeKey;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(GetDbInstanceInfoService.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }


        DynamicObjectCollection databases = DbSourceService.getWriteByDcId4Api(dcId);
        LOGGER.info(String.format("获取数据中心[%s]分库数：%s", dcId, databases.size()));
        if (databases.isEmpty()) {
            return error(String.format("未发现数据中心[%s]中包含的分库信息。", dcId));
        }
        JSONArray rs = getByDbKey(databases, routeKey);
        // 查询不到，则通过routeKey对应的dbkey来查找
        if (rs.isEmpty()) {
            // Fallback example: routeKey "ar" appears in no dbid list but is listed in a route-key
            // row whose dbkey number is "fi", so rows whose dbid contains "fi" match.
            rs = getByDbKey(databases, getDbKeyByRouteKey(routeKey));
        }
        if (rs.isEmpty()) {
            return error(String.format("未发现数据中心[%s]中有包含[routeKey=%s]的分库信息。", dcId, routeKey));
        } else if (rs.size() > 1) {
            return error(String.format("数据中心[%s]中有包含[routeKey=%s]的多个分库信息。", dcId, routeKey));
        }

        MainPageUtils.apiStatistical("Others");

        Tools.addLog("mc_datacenter_db_entity", "调用获取分库列表接口", String.format("返回结果：%s", rs.toJSONString()));
        return success(rs.getJSONObject(0));
    }


    /**
     * 通过dbkey获取信息
     *
     * @param databases
     * @param routeKey
     * @return
     */
    private static JSONArray getByDbKey(DynamicObjectCollection databases, String routeKey) {
        // An empty key returns an empty array at once, without scanning any row.
        JSONArray rs = new JSONArray();
        if (StringUtils.isEmpty(routeKey)) {
            return rs;
        }
        for (DynamicObject db : databases) {
            String dbIds = db.getString("dbid");
            if (StringUtils.isEmpty(dbIds)) {
                continue;
            }
            // Matching is exact per element with no trimming: "fi,hr" matches "hr", but "fi, hr"
            // does not.
            String[] dbIdsArr = dbIds.split(",");
            if (!ArrayUtils.contains(dbIdsArr, routeKey)) {
                continue;
            }

            // Number and name come from the dbkey record looked up by the key itself, so every hit
            // carries the same values.
            DynamicObject dbKey = DbKeyService.get4Api(routeKey);
            JSONObject dbSource = new JSONObject();
            dbSource.put("number", dbKey.getString("number"));
            dbSource.put("name", dbKey.getString("name"));
            rs.add(dbSource);
        }
        return rs;
    }

    /**
     * 通过 routeKey 来寻找对应的dbkey编码
     *
     * @param routeKey
     * @return
     */
    private static String getDbKeyByRouteKey(String routeKey) {
        DynamicObjectCollection routeKeys = DbKeyService.getRouteKeys();
        for (DynamicObject dy : routeKeys) {
            // The first route-key row whose comma-separated list contains routeKey decides the
            // dbkey, and later rows are not examined.
            String[] routeKeyArr = dy.getString("routekey").split(",");
            if (!ArrayUtils.contains(routeKeyArr, routeKey)) {
                continue;
            }
            long dbKeyId = dy.getLong("dbkey");
            DynamicObject dbKey = DbKeyService.get4Api(dbKeyId);
            return dbKey.getString("number");
        }
        return StringUtils.getEmpty();
    }

}
