/*
 * Drives the common_conf tree page. Selecting the prop node lists its five items, and a sixth item
 * is saved as a leaf under prop. The node dialog then adds mynode once and refuses a duplicate,
 * and the node is deleted. Search narrows the tree, and an exported file re-imported must give
 * back the same tree. Import rebuilds every common configuration item, so both tables are copied
 * to BAK_ tables first and restored in finally. tree and texts flatten the tree into nested text
 * strings for comparison.
 */
package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * 公共配置树：节点的配置项、新增配置项、节点弹框新增与删除节点、搜索、引出后引入
 */
class CommonConfFormTest {

    /**
     * Node ids of the common node and of its child prop, passed as parent and node in tree events.
     */
    private static final String COMMON = "606411542828681217";
    private static final String PROP = "606411542828681220";

    /** 树的节点文本，按层级嵌套 */
    private static String tree(JSONObject state) {
        return texts(state.getJSONObject("controls").getJSONObject("treeviewap").getJSONArray("nodes"));
    }

    private static String texts(JSONArray nodes) {
        StringBuilder sb = new StringBuilder();
        // Each node yields text(children). A missing children array counts as empty, so a leaf
        // shows as name().
        for (int i = 0; nodes != null && i < nodes.size(); i++) {
            JSONObject n = nodes.getJSONObject(i);
            sb.append(n.getString("text")).append('(').append(texts(n.getJSONArray("children"))).append(')');
        }
        return sb.toString();
    }

    private static String rows(JSONObject state) {
        StringBuilder sb = new StringBuilder();
        // Joins the entry numbers with ';', each followed by one.
        for (Object r : state.getJSONObject("values").getJSONArray("entryentity")) {
            sb.append(((JSONObject) r).getString("number")).append(';');
        }
        return sb.toString();
    }

    @Test
    void commonConfTreeIsEditedSearchedExportedAndImported() throws Exception {
        TestHost.url();
        // 引入会重建全部公共配置项，测试后还原
        for (String t : new String[]{"T_MC_COMMONCONF", "T_MC_COMMONCONF_L"}) {
            // The copies must not already exist; otherwise CREATE TABLE fails before the try, and
            // nothing is restored.
            DB.execute(DBRoute.base, "CREATE TABLE BAK_" + t + " AS SELECT * FROM " + t, null);
        }
        try {
            String pageId = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "common_conf"))
                    .getJSONObject("state").getString("pageId");
            JSONObject s = TestHost.event(pageId, "type", "treeNode", "key", "treeviewap", "parentNodeId", COMMON, "nodeId", PROP);
            assertEquals("domain.contextUrl;mc.server.url;algo.storage.redis.url;redis.serversForCache;redis.serversForSession;", rows(s));

            // newentry appends a row, and with five existing items the new row is index 5.
            TestHost.event(pageId, "type", "itemClick", "key", "toolbarap", "item", "newentry");
            TestHost.event(pageId, "type", "setValue", "key", "number", "value", "t.conf", "row", 5);
            TestHost.event(pageId, "type", "setValue", "key", "name", "value", "测试项", "row", 5);
            TestHost.event(pageId, "type", "setValue", "key", "value", "value", "v1", "row", 5);
            s = TestHost.event(pageId, "type", "itemClick", "key", "toolbarap", "item", "save");
            assertTrue(s.getJSONArray("messages").toJSONString().contains("保存成功"));
            DynamicObject leaf = QueryServiceHelper.queryOne("common_conf_entity", "parent,isleaf,value,path",
                    new QFilter[]{new QFilter("number", "=", "t.conf")});
            // The saved item is a leaf whose parent is PROP and whose path is built from its
            // ancestors' numbers.
            assertEquals(PROP + "|true|v1|/root/config/common/prop", leaf.getString("parent") + "|"
                    + leaf.getBoolean("isleaf") + "|" + leaf.getString("value") + "|" + leaf.getString("path"));

            // 节点弹框新增节点：回到树上；同一节点下编码重复被拒绝
            for (int i = 0; i < 2; i++) {
                // The first pass closes its dialog. The second, with the same number under the
                // same node, must keep its dialog open.
                s = TestHost.event(pageId, "type", "treeNode", "key", "treeviewap", "parentNodeId", COMMON, "nodeId", PROP);
                s = TestHost.event(pageId, "type", "click", "key", "baritemap");
                JSONArray kids = s.getJSONArray("children");
                // The last child is the dialog that was just opened.
                String dialog = kids.getJSONObject(kids.size() - 1).getString("pageId");
                TestHost.event(dialog, "type", "setValue", "key", "number", "value", "mynode");
                JSONObject d = TestHost.event(dialog, "type", "click", "key", "btnok");
                assertEquals(i == 0, d.getBooleanValue("closed"));
            }
            // The child at index 1 is expected to be the second dialog, and its state carries the
            // duplicate-number error.
            assertTrue(TestHost.post(TestHost.ADMIN, "/form/state?pageId=" + s.getJSONArray("children").getJSONObject(1)
                    .getString("pageId"), new JSONObject()).toJSONString().contains("编码[mynode]在该节点下已存在，请检查"));
            s = TestHost.post(TestHost.ADMIN, "/form/state?pageId=" + pageId, new JSONObject()).getJSONObject("state");
            // mynode appears under prop, followed by the var node.
            assertTrue(tree(s).contains("prop(mynode())var()"), tree(s));
            String node = QueryServiceHelper.queryOne("common_conf_entity", "id",
                    new QFilter[]{new QFilter("number", "=", "mynode")}).getString("id");
            TestHost.event(pageId, "type", "treeNode", "key", "treeviewap", "parentNodeId", PROP, "nodeId", node);
            TestHost.event(pageId, "type", "click", "key", "delete");
            s = TestHost.event(pageId, "type", "confirm", "callBackId", "delete", "result", "Yes");
            assertFalse(tree(s).contains("mynode"));
            // The tree after deletion is the reference the import must reproduce.
            String whole = tree(s);

            s = TestHost.event(pageId, "type", "search", "key", "searchap", "text", "server");
            // Searching "server" keeps only the path to prop, the node holding mc.server.url.
            assertEquals("标准公共配置(config(common(prop())))", tree(s));
            // The empty search restores the full tree before the export.
            TestHost.event(pageId, "type", "search", "key", "searchap", "text", "");

            s = TestHost.event(pageId, "type", "itemClick", "key", "toolbarap", "item", "exp");
            byte[] xlsx;
            // The export returns a download URL. Its bytes are sent back Base64-encoded as an
            // upload, which starts the import.
            try (InputStream in = new URL(s.getJSONArray("downloads").getString(0)).openStream()) {
                xlsx = IOUtils.toByteArray(in);
            }
            JSONObject file = new JSONObject();
            file.put("name", "公共配置项.xlsx");
            file.put("content", Base64.getEncoder().encodeToString(xlsx));
            s = TestHost.event(pageId, "type", "upload", "key", "toolbarap", "files", Collections.singletonList(file));
            // The import reports how many items it brought in, here 16.
            assertTrue(s.getJSONArray("messages").toJSONString().contains("引入成功，已引入公共配置[16]项"));
            assertEquals(whole, tree(s));
        } finally {
            // Order matters for the restore: clear the table, reinsert the backup, then drop the
            // backup.
            for (String t : new String[]{"T_MC_COMMONCONF", "T_MC_COMMONCONF_L"}) {
                DB.execute(DBRoute.base, "DELETE FROM " + t, null);
                DB.execute(DBRoute.base, "INSERT INTO " + t + " SELECT * FROM BAK_" + t, null);
                DB.execute(DBRoute.base, "DROP TABLE BAK_" + t, null);
            }
        }
    }
}
