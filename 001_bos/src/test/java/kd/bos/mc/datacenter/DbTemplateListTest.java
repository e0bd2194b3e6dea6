/*
 * Exercises the data-centre template list page. A standard template's child node is selected and
 * shown to be read-only, then a template and one sub-database are made through dialogs, listed,
 * and deleted again. All events go to one list page, and each action works on the tree node
 * selected just before it. rows reduces the list grid to dbnumber and dbkeys, so a whole listing
 * can be compared as one JSON string.
 */
package kd.bos.mc.datacenter;

import static kd.bos.mc.tenant.TenantFormTest.child;
import static kd.bos.mc.tenant.TenantFormTest.messages;
import static kd.bos.mc.tenant.TenantFormTest.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 分库模板列表：tpl.json 的标准模板只读，模板的分库列出，新增、删除模板和分库
 */
class DbTemplateListTest {

    /** tpl.json 的标准模板根节点 */
    private static final String STANDARD = "1100000000000000001";

    @Test
    void standardTemplatesAreReadOnlyAndTemplatesAreAddedAndDeleted() throws Exception {
        String list = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("billFormId", "mc_datacenter_db_rule"))
                .getJSONObject("state").getString("pageId");
        // 标准模板（tpl.json）：子模板的分库列出，不可编辑
        JSONObject s = TestHost.event(list, "type", "treeNode", "key", "treeview", "parentNodeId", STANDARD,
                "nodeId", "1100000000000000003");
        // The standard child node lists a single sub-database whose keys are joined with commas.
        assertEquals("[{\"dbnumber\":\"系统库\",\"dbkeys\":\"sys,log,wfs\"}]", rows(s));
        TestHost.event(list, "type", "click", "key", "edittemplate");
        s = TestHost.event(list, "type", "itemClick", "key", "toolbarap", "item", "tblnew");
        // The state returned by tblnew holds two identical tips, one from edittemplate and one
        // from tblnew, and no child page opens.
        assertEquals("[{\"type\":\"tip\",\"message\":\"标准模板不可编辑\"},{\"type\":\"tip\",\"message\":\"标准模板不可编辑\"}]",
                messages(s));
        assertTrue(s.getJSONArray("children").isEmpty());

        // 新增模板，在其下新增分库
        TestHost.event(list, "type", "treeNode", "key", "treeview", "parentNodeId", "", "nodeId", "0");
        String dialog = child(TestHost.event(list, "type", "click", "key", "newtemplate"));
        TestHost.event(dialog, "type", "setValue", "key", "number", "value", "tpl_list");
        TestHost.event(dialog, "type", "setValue", "key", "name", "value", "列表模板");
        TestHost.event(dialog, "type", "itemClick", "key", "toolbarap", "item", "save");
        String tpl = QueryServiceHelper.queryOne("mc_datacenter_db_rule", "id", new QFilter[]{new QFilter("number", "=", "tpl_list")}).getString("id");
        // The new template is found by its stored id under root "0", and tblnew then adds a
        // sub-database to it.
        TestHost.event(list, "type", "treeNode", "key", "treeview", "parentNodeId", "0", "nodeId", tpl);
        dialog = child(TestHost.event(list, "type", "itemClick", "key", "toolbarap", "item", "tblnew"));
        TestHost.event(dialog, "type", "setValue", "key", "dbname", "value", "财务库");
        // The two picked key ids come back in dbkeys as a comma-joined list.
        TestHost.event(dialog, "type", "f7", "key", "dbkey", "ids", new long[]{5, 6});
        TestHost.event(dialog, "type", "itemClick", "key", "toolbarap", "item", "save");
        assertEquals("[{\"dbnumber\":\"财务库\",\"dbkeys\":\"fi,scm\"}]", rows(state(list)));

        // 删除分库，再删除模板
        TestHost.event(list, "type", "select", "rows", new int[]{0});
        TestHost.event(list, "type", "itemClick", "key", "toolbarap", "item", "tbldel");
        s = TestHost.event(list, "type", "confirm", "callBackId", "tbldel", "result", "Yes");
        assertEquals("[]", rows(s));
        // deltemplate acts on the still-selected template. Its success is checked both by the
        // message and by the rule row no longer existing.
        TestHost.event(list, "type", "click", "key", "deltemplate");
        s = TestHost.event(list, "type", "confirm", "callBackId", "deltemplate", "result", "Yes");
        assertTrue(messages(s).contains("删除模板成功"), messages(s));
        assertFalse(QueryServiceHelper.exists("mc_datacenter_db_rule", new QFilter[]{new QFilter("number", "=", "tpl_list")}));
    }

    /** 列表显示的分库：库名与分库标识 */
    private static String rows(JSONObject state) {
        JSONArray rows = new JSONArray();
        for (Object o : state.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows")) {
            // JSONObject(true) keeps insertion order, so dbnumber always comes before dbkeys in
            // the serialized text the string comparisons depend on.
            JSONObject r = new JSONObject(true);
            r.put("dbnumber", ((JSONObject) o).getString("dbnumber"));
            r.put("dbkeys", ((JSONObject) o).getString("dbkeys"));
            rows.add(r);
        }
        return rows.toJSONString();
    }
}
