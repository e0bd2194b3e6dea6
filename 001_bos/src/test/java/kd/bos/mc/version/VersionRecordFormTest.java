/*
 * Saves three version rows for one data centre of a newly created cluster, opens the environment
 * list as the admin user, selects that cluster's row and clicks the versionhistory toolbar item.
 * It then reads the state of the mc_version_record child page that the click opens. The assertions
 * check that the data centre's name reaches the page's custom parameters and its header field, and
 * that each saved product appears in the expected entry grid.
 */
package kd.bos.mc.version;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.Pages;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 集群列表查看版本记录：数据中心的产品按类别显示在各页签
 */
class VersionRecordFormTest {

    private static DynamicObject version(long dcId, String product, String isv, String formatVer) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_versions");
        v.set("datacenterid", dcId);
        v.set("productnumber", product);
        v.set("version", "5.0.001");
        v.set("isv", isv);
        v.set("formatver", formatVer);
        return v;
    }

    /**
     * Joins one field from every row of an entry grid with commas. One row gives its value alone,
     * so an extra or missing row makes the string differ. An entry name absent from values gives a
     * NullPointerException rather than an empty string.
     */
    private static String column(JSONObject values, String entry, String field) {
        return ((JSONArray) values.get(entry)).stream().map(r -> ((JSONObject) r).getString(field))
                .collect(Collectors.joining(","));
    }

    @Test
    void dataCentreProductsShowInTheirTabs() throws Exception {
        // The returned value serves as each row's datacenterid and as the idNameMap key, so the
        // test treats it as the data centre's id.
        long dc = Pages.clusterWithDc("c_ver", "127.0.0.1:1", "t_ver", "dc_ver");
        // All three rows belong to the same data centre. Two have isv "kingdee" and differ in
        // formatver (3.0 and 1.0), and the third has another isv, and the assertions expect each
        // of them in a different grid.
        SaveServiceHelper.save(new DynamicObject[]{version(dc, "cosmic_bos", "kingdee", "3.0"),
                version(dc, "kd_tool", "kingdee", "1.0"), version(dc, "isv_app", "isv_x", "1.0")});

        JSONObject list = Pages.open(ADMIN, new JSONObject(Collections.singletonMap("billFormId", "mc_environment_entity")));
        String listPage = list.getString("pageId");
        // The numbers keep the list's row order, so indexOf gives the row index that the select
        // event sends. If c_ver is missing from the list, that index is -1.
        List<String> numbers = Pages.rows(list, "billlistap").stream().map(r -> ((JSONObject) r).getString("number"))
                .collect(Collectors.toList());
        Pages.event(ADMIN, listPage, "type", "select", "rows", new int[]{numbers.indexOf("c_ver")});
        JSONObject s = Pages.event(ADMIN, listPage, "type", "itemClick", "key", "toolbarap", "item", "versionhistory");
        // The click's response names the opened mc_version_record page. Its state, not the click
        // response, holds the values checked below.
        JSONObject record = Pages.state(ADMIN, Pages.child(s, "mc_version_record"));

        // idNameMap is keyed by the data centre id as a string, for example the id 42 as "42".
        assertEquals("dc_ver", record.getJSONObject("customParams").getJSONObject("idNameMap").getString(String.valueOf(dc)));
        JSONObject values = record.getJSONObject("values");
        assertEquals("dc_ver", values.getString("datacenter"));
        // Since column joins every row, each assertion here also checks that its grid holds
        // exactly one row. For example, a second product in entryentity212 would read
        // "cosmic_bos,...".
        assertEquals("cosmic_bos", column(values, "entryentity212", "textfield6212"));
        // The patchtype1 column of the same row is expected to read "标准补丁", the standard patch
        // label.
        assertEquals("标准补丁", column(values, "entryentity212", "patchtype1"));
        assertEquals("kd_tool", column(values, "entryentity2", "textfield62"));
        assertEquals("isv_app", column(values, "entryentity3", "textfield63"));
        assertEquals("5.0.001", column(values, "entryentity3", "textfield8"));
    }
}
