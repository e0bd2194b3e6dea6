/*
 * Reads value strings stored in mc_datasave_entity for one data center. Without a key, it returns
 * every value for that data center as a list. With a key, it expects exactly one row and returns
 * that row's value.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.MainPageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 描述 : 按数据中心与键查询保存的数据
 */
@McApiAuth(type = 5)
public class DataSaveGetService extends McApiService {

    @McApiParam(name = "DCID")
    public String dcId;

    @McApiParam(notNull = false)
    public String key;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // With no key, every value for the data center is returned as a list, which may be empty
        // and still counts as success.
        if (StringUtils.isEmpty(key)) {
            return success(listDataSave(String.valueOf(dcId), key));
        }
        List<String> col = listDataSave(String.valueOf(dcId), key);
        if (col.isEmpty()) {
            return error(626, "未发现相关数据");
        }
        // The same data center and key matching more than one row is treated as bad data, with
        // code 616.
        if (col.size() > 1) {
            return error(616, "发现重复数据,请联系DBA修复数据.");
        }
        //cosmic_guard 以外的查询计入登录接口统计
        if (!"cosmic_guard".equals(key)) {
            MainPageUtils.apiStatistical("CosmicLogin");
        }
        return success(col.get(0));
    }

    private List<String> listDataSave(String dcId, String key) {
        List<String> list = new LinkedList<>();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dcid", "=", dcId));
        if (StringUtils.isNotEmpty(key)) {
            filters.add(new QFilter("key", "=", key));
        }
        // No sort order is given, so the list order is whatever the query returns;
        // try-with-resources closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("DataSaveGet", "mc_datasave_entity", "value", filters.toArray(new QFilter[0]), null)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                list.add(next.getString("value"));
            }
        }
        return list;
    }
}
