/*
 * Drives MC pages over the test host's form routes as a given user: open a form, send events, read
 * state, then inspect children, messages and list rows in the returned JSON. Every route reply
 * goes through the private state(JSONObject), which throws when an error field is present and
 * otherwise unwraps the state object. newUser builds a fixture by filling the new-user page as
 * administrator. clusterWithDc builds one by calling the cluster and tenant APIs and saving a
 * data-center row directly.
 */
package kd.bos.mc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 以某用户驱动页面：打开、发送事件、读状态；事件出错时抛出
 */
public final class Pages {

    private Pages() {
    }

    /** 打开表单（formId）或列表（billFormId），body 为 /form/open 的参数 */
    public static JSONObject open(String user, JSONObject body) throws IOException {
        return state(TestHost.post(user, "/form/open", body));
    }

    public static JSONObject open(String user, String formId) throws IOException {
        // Sends formId as the only field of the open body.
        return open(user, new JSONObject(Collections.singletonMap("formId", formId)));
    }

    public static JSONObject event(String user, String pageId, Object... keyValues) throws IOException {
        JSONObject body = new JSONObject();
        body.put("pageId", pageId);
        // keyValues alternate key and value; each key must be a String, and an odd count makes
        // keyValues[i + 1] throw.
        for (int i = 0; i < keyValues.length; i += 2) {
            body.put((String) keyValues[i], keyValues[i + 1]);
        }
        return state(TestHost.post(user, "/form/event", body));
    }

    public static JSONObject state(String user, String pageId) throws IOException {
        // pageId travels in the query string; the empty JSON object only fills the POST body.
        return state(TestHost.post(user, "/form/state?pageId=" + pageId, new JSONObject()));
    }

    private static JSONObject state(JSONObject rs) {
        // Any non-null error aborts the caller with that text.
        if (rs.get("error") != null) {
            throw new IllegalStateException(rs.getString("error"));
        }
        return rs.getJSONObject("state");
    }

    /** 页面打开的、未关闭的最后一个子页面的 pageId（按表单 id，列表为 bos_list） */
    public static String child(JSONObject state, String formId) {
        String pageId = null;
        // Later matches overwrite earlier ones, so the last open child with this form id wins;
        // closed children are skipped.
        for (Object o : state.getJSONArray("children")) {
            JSONObject c = (JSONObject) o;
            if (formId.equals(c.getString("formId")) && !c.getBooleanValue("closed")) {
                pageId = c.getString("pageId");
            }
        }
        if (pageId == null) {
            throw new IllegalStateException("没有打开子页面 " + formId + "：" + state.getJSONArray("children"));
        }
        return pageId;
    }

    /** 页面提示过的信息文本，以及等待回答的确认框文本 */
    public static String messages(JSONObject state) {
        // Messages and confirms are each joined with |, and one more | separates the two groups;
        // e.g. one message a and no confirms give a|.
        return state.getJSONArray("messages").stream().map(m -> ((JSONObject) m).getString("message"))
                .collect(Collectors.joining("|")) + "|" + state.getJSONArray("confirms").stream()
                .map(m -> ((JSONObject) m).getString("message")).collect(Collectors.joining("|"));
    }

    /** 列表页的行 */
    public static JSONArray rows(JSONObject state, String listKey) {
        return state.getJSONObject("controls").getJSONObject(listKey).getJSONArray("rows");
    }

    /** 管理员在用户界面新增用户，返回用户 id */
    public static long newUser(String username, String phone, String password) throws IOException {
        // Each field is set by its own event before the save click, so every step passes the error
        // check in state(JSONObject).
        String pageId = open(TestHost.ADMIN, "mc_new_user").getString("pageId");
        event(TestHost.ADMIN, pageId, "type", "setValue", "key", "username", "value", username);
        event(TestHost.ADMIN, pageId, "type", "setValue", "key", "name", "value", username);
        event(TestHost.ADMIN, pageId, "type", "setValue", "key", "displayphone", "value", phone);
        event(TestHost.ADMIN, pageId, "type", "setValue", "key", "password", "value", password);
        event(TestHost.ADMIN, pageId, "type", "click", "key", "btnsave");
        // The new id is read back from mc_user by number, which matches the username entered
        // above.
        return QueryServiceHelper.queryOne("mc_user", "id", new QFilter[]{new QFilter("number", "=", username)})
                .getLong("id");
    }

    /** 经接口建集群（服务地址 serviceUrl）及其租户，再建一个启用的数据中心（直接入库），返回数据中心 id */
    public static long clusterWithDc(String cluster, String serviceUrl, String tenant, String dcName) throws IOException {
        Map<String, Object> p = new HashMap<>();
        p.put("operation", "new");
        p.put("clusterNumber", cluster);
        p.put("clusterName", cluster + "名");
        p.put("zkUrl", "127.0.0.1:2181");
        p.put("serviceUrl", serviceUrl);
        p.put("description", "test");
        TestHost.api("EditCluster", p);
        // The map is reused, so it is cleared here to keep the cluster keys out of the tenant
        // call.
        p.clear();
        p.put("tenantId", tenant);
        p.put("enterpriseName", tenant + "租户");
        p.put("envNum", cluster);
        TestHost.api("CreateTenantService", p);
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
        dc.set("number", dcName);
        dc.set("name", dcName);
        // The tenant id is found by the same bill number that was passed to CreateTenantService.
        dc.set("tenantid", QueryServiceHelper.queryOne("mc_tenants", "id",
                new QFilter[]{new QFilter("billno", "=", tenant)}).getLong("id"));
        // Enable is stored as the string 1, and the row is saved straight through the data layer
        // rather than through a page.
        dc.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{dc});
        return dc.getLong("id");
    }
}
