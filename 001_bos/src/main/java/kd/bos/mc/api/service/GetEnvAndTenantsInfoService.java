/*
 * Lists every tenant with its signature, environment name and the users who hold tenant
 * permissions. Tenants are read from mc_tenants and the environment name is resolved from each
 * tenant's cluster. Users come from one SQL query over the permit tables, grouped by tenant id.
 * Each tenant's user list is looked up by its id; a tenant with no such users gets an empty list.
 * An error is returned when there are no tenants, and a log entry is written on success.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@McApiAuth(type = 5)
public class GetEnvAndTenantsInfoService extends McApiService {
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        // An empty filter array applies no condition, so every tenant row is read.
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,billno,signature,cluster", new QFilter[0]);
        if (tenants.isEmpty()) {
            return error("集群下暂无租户信息");
        }
        // Run once for all tenants instead of per tenant; the map keys are tenant ids as strings.
        Map<String, List<Map<String, Object>>> erpRs = this.queryEntitleUserInfo();
        JSONArray data = new JSONArray();
        for (DynamicObject tenant : tenants) {
            JSONObject re = new JSONObject();
            String envName = EnvironmentService.getEnvName(tenant.getLong("cluster"));
            re.put("tenantNum", tenant.getString("billno"));
            re.put("signature", tenant.getString("signature"));
            re.put("envName", envName);
            // Matched on tenant id as text, which lines up with the string fentityid keys from the
            // SQL.
            re.put("users", Optional.ofNullable(erpRs.get(tenant.getString("id"))).orElseGet(ArrayList::new));
            data.add(re);
        }
        Tools.addLog("mc_tenants", "查询", "调用获取租户中带读写权限的用户信息接口成功");
        return success(data);
    }

    /**
     * Returns tenant id to a list of user maps with fuserid, truename and phone, one per distinct
     * user.
     */
    private Map<String, List<Map<String, Object>>> queryEntitleUserInfo() {
        // The inner query counts each user's tenant view-or-modify permit rows and keeps users
        // whose count is exactly 2, e.g. one view row plus one modify row. t_mc_permit supplies
        // the tenant ids, and t_mc_user the name and phone.
        String sql = "select b.fuserid, b.fentityid, u.ftruename, u.fphone " +
                "from (select fentity, fuserid, count(*) total from t_mc_permitdetail where fentity = 'mc_tenants' and (foperationtype = 'tenant#view' or foperationtype = 'tenant#modify') group by fentity, fuserid) a " +
                "left join t_mc_permit b on a.fentity = b.fentity and a.fuserid = b.fuserid " +
                "left join t_mc_user u on a.fuserid = u.fid " +
                "where a.total = 2";
        return DB.query(DBRoute.base, sql, rs -> {
            Map<String, List<Map<String, Object>>> result = new HashMap<>();
            // A null or empty result set gives an empty map, so every tenant later gets an empty
            // user list.
            if (ObjectUtils.isEmpty(rs)) {
                return result;
            }
            while (rs.next()) {
                String tenantsId = rs.getString("fentityid");
                String userId = rs.getString("fuserid");
                String truename = rs.getString("ftruename");
                String phone = rs.getString("fphone");
                // The first row for a tenant creates its list and registers it in the map.
                List<Map<String, Object>> userArr = result.get(tenantsId);
                if (Objects.isNull(userArr)) {
                    userArr = new ArrayList<>();
                    Map<String, Object> userInfo = new HashMap<>();
                    userInfo.put("fuserid", userId);
                    userInfo.put("truename", truename);
                    userInfo.put("phone", phone);
                    userArr.add(userInfo);
                    result.put(tenantsId, userArr);
                } else {
                    // The permit join can repeat a user for the same tenant; the linear check on
                    // fuserid keeps one entry per user.
                    boolean userExist = userArr.stream().anyMatch(u -> userId.equals(u.get("fuserid")));
                    if (!userExist) {
                        Map<String, Object> userInfo = new HashMap<>();
                        userInfo.put("fuserid", userId);
                        userInfo.put("truename", truename);
                        userInfo.put("phone", phone);
                        userArr.add(userInfo);
                    }
                }
            }
            return result;
        });
    }
}
