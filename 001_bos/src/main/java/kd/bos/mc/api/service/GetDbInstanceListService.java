/*
 * Returns the database keys used by one data center, each with its display name and read-only
 * flag. It first loads the data center's database sources and fails with a logged message when
 * there are none. It then builds a lookup from key number to name out of the key records. Each
 * source's comma-separated dbid list is expanded through that lookup, and the entries are
 * de-duplicated on the key and read-only pair. The result is logged and counted in the API
 * statistics before it is returned.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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

import org.slf4j.Logger;

/**
 * 获取数据中心下的分库列表 的api服务
 */
@McApiAuth(type = 5)
public class GetDbInstanceListService extends McApiService {
    /**
     * Bound from the dataCenterId request parameter; it is kept as text and parsed to a long only
     * when the sources are queried.
     */
    @McApiParam(name="dataCenterId")
    public String dcId;
    private static Logger LOGGER = LoggerBuilder.gotLogger(GetDbInstanceListService.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // Long.parseLong needs dcId to be a decimal number; a null or non-numeric value throws
        // NumberFormatException before any query runs.
        DynamicObjectCollection databases = DbSourceService.getByDcId4Api(Long.parseLong(dcId));
        LOGGER.info(String.format("获取数据中心[%s]分库数：%s",dcId,databases.size()));
        if (databases.isEmpty()) {
            String msg = String.format("未发现数据中心[%s]中包含的分库信息。", dcId);
            Tools.addLog("mc_datacenter_db_entity","调用获取分库列表接口", msg);
            return error(msg);
        }
        DynamicObjectCollection dbKeys = DbKeyService.get4Api();
        LOGGER.info(String.format("获取分库标识数：%s",dbKeys.size()));
        // Maps key number to display name; keys whose name is null are left out, so their numbers
        // are later skipped.
        Map<String, String> dbKeyNames = new HashMap<>();
        for (DynamicObject dbKey : dbKeys) {
            if (Objects.isNull(dbKey.get("name"))) {
                continue;
            }
            String  dbKeyNumber = dbKey.getString("number");
            dbKeyNames.put(dbKeyNumber, dbKey.getString("name"));
        }
        //判断数据列表是否已经添加过该分库记录
        Set<String> rSet = new HashSet<>();
        // rSet holds "number+readonly" signatures already emitted, so rs never gets two entries
        // for the same key with the same flag.
        JSONArray rs = new JSONArray();
        for (DynamicObject db : databases) {
            boolean readonly = db.getBoolean("readonly");
            String dbIds = db.getString("dbid");
            if (StringUtils.isEmpty(dbIds)) {
                continue;
            }
            // A dbid such as "k1,,k2" yields an empty middle piece, which the next check skips.
            String[] ss = dbIds.split(",");
            for (String s : ss) {
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                String dbKeyName = dbKeyNames.get(s);
                // Numbers missing from the name lookup, or mapped to an empty name, are dropped
                // from the result.
                if (StringUtils.isEmpty(dbKeyName)) {
                    continue;
                }
                // For example "k1" with readonly true gives "k1true", so one key can appear at
                // most twice: once read-only and once writable.
                String sign = s + readonly;
                if(!rSet.contains(sign)){
                    rSet.add(sign);
                    JSONObject json = new JSONObject();
                    json.put("name", dbKeyName);
                    json.put("number", s);
                    json.put("readonly", readonly);
                    rs.add(json);
                }
            }
        }
        String msg = String.format("返回结果：%s", rs.toJSONString());
        Tools.addLog("mc_datacenter_db_entity", "调用获取分库列表接口", msg);
        // Counted under the "Others" bucket only on the success path, not when the empty-list
        // error is returned.
        MainPageUtils.apiStatistical("Others");
        return success(rs);
    }
}
