/*
 * Exercises the cluster list toolbar after building two clusters through forms: c31a with a Nacos
 * service and one Redis for both cache and session, and c31b with the isusekdcloud fields filled.
 * select turns cluster numbers into row indexes from the list's current state and sends one select
 * event, and click presses a toolbar item and returns its messages, so each action is a select, a
 * click and, where asked, a confirm event. Results are checked in ZooKeeper, Nacos, DLock, the
 * Gpaas call record and the stored enable flag. idOf also serves EnvironmentFormTest.
 */
package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.host.outside.Gpaas;
import kd.bos.host.outside.Nacos;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.junit.jupiter.api.Test;

/**
 * 集群列表的按钮：发布到 ZooKeeper 与 Nacos、强制解锁、删除
 */
class EnvironmentListTest {

    /**
     * Opening by billFormId gives the list view of the entity, whereas formId in
     * EnvironmentFormTest opens the edit form.
     */
    static String openList() throws Exception {
        return TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("billFormId", "mc_environment_entity"))
                .getJSONObject("state").getString("pageId");
    }

    /** 在列表中勾选这些编码的集群 */
    static JSONObject select(String listPage, String... numbers) throws Exception {
        // Rows are fetched fresh on each call, so the indexes match the list as it stands after
        // earlier actions.
        JSONArray rows = TestHost.post(TestHost.ADMIN, "/form/state?pageId=" + listPage, Collections.emptyMap())
                .getJSONObject("state").getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows");
        List<Integer> picked = new ArrayList<>();
        // Indexes follow the order of the numbers passed, and a number matching no row adds
        // nothing; with rows [c31b, c31a], select(list, "c31a", "c31b") sends [1, 0].
        for (String number : numbers) {
            for (int i = 0; i < rows.size(); i++) {
                if (number.equals(rows.getJSONObject(i).getString("number"))) {
                    picked.add(i);
                }
            }
        }
        // All picked indexes go out in one event, and the toolbar clicks that follow act on this
        // selection.
        return TestHost.event(listPage, "type", "select", "rows", picked);
    }

    static String click(String listPage, String item) throws Exception {
        return TestHost.event(listPage, "type", "itemClick", "key", "toolbarap", "item", item)
                .getJSONArray("messages").toJSONString();
    }

    /**
     * Queries the entity directly by number, not through the list page, so it works without a list
     * open.
     */
    static long idOf(String number) {
        return QueryServiceHelper.queryOne("mc_environment_entity", "id",
                new QFilter[]{new QFilter("number", "=", number)}).getLong("id");
    }

    @Test
    void listButtonsPublishUnlockAndDelete() throws Exception {
        TestHost.url();
        // Nacos 服务经其页面新增（首页菜单 Nacos）
        String nacosPage = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "mc_nacos_entity"))
                .getJSONObject("state").getString("pageId");
        for (String[] kv : new String[][]{{"number", "n31"}, {"name", "nacos31"}, {"url", "http://127.0.0.1:18091"},
                {"username", "nacos"}, {"password", "nacos"}}) {
            TestHost.event(nacosPage, "type", "setValue", "key", kv[0], "value", kv[1]);
        }
        // The id from the Nacos save response is what the cluster's nacos F7 field is given below.
        long nacos = TestHost.event(nacosPage, "type", "operation", "key", "save").getJSONObject("values").getLongValue("id");
        String page = EnvironmentFormTest.openNewCluster("c31a", OutsideServers.getZooKeeperAddress());
        TestHost.event(page, "type", "f7", "key", "nacos", "ids", Collections.singletonList(nacos));
        // 缓存与会话都选同一个 Redis
        long redis = EnvironmentFormTest.newRedis("r31", "缓存31");
        // Cache and session both point at the one Redis record, so after publishing both ZooKeeper
        // properties must hold the same value.
        String redisPage = TestHost.event(page, "type", "click", "key", "redisselect").getJSONArray("children")
                .getJSONObject(0).getString("pageId");
        TestHost.event(redisPage, "type", "f7", "key", "rediscache", "ids", Collections.singletonList(redis));
        TestHost.event(redisPage, "type", "f7", "key", "redissession", "ids", Collections.singletonList(redis));
        TestHost.event(redisPage, "type", "itemClick", "key", "toolbarap", "item", "bar_confirm");
        assertTrue(EnvironmentFormTest.save(page).getJSONArray("messages").toJSONString().contains("保存成功"));
        page = EnvironmentFormTest.openNewCluster("c31b", OutsideServers.getZooKeeperAddress());
        // c31b turns isusekdcloud on and fills its extra fields; cname "cosmic31" is later
        // expected in the recorded unlockCluster call.
        TestHost.event(page, "type", "setValue", "key", "isusekdcloud", "value", true);
        for (String[] kv : new String[][]{{"region", "cn-gz"}, {"pid", "p31"}, {"cname", "cosmic31"},
                {"xconsoleukey", "uk"}, {"xapiclientid", "cid"}, {"xapiclientsecret", "secret"}}) {
            TestHost.event(page, "type", "setValue", "key", kv[0], "value", kv[1]);
        }
        assertTrue(EnvironmentFormTest.save(page).getJSONArray("messages").toJSONString().contains("保存成功"));

        String list = openList();
        select(list, "c31a", "c31b");
        // Both selected clusters are published by one deploy2zk click.
        assertTrue(click(list, "deploy2zk").contains("发布成功"));
        CuratorFramework zk = ZKFactory.getZKClient(OutsideServers.getZooKeeperAddress());
        // The path is the root set by openNewCluster ("/c31a") followed by the number and
        // "config".
        assertNotNull(zk.checkExists().forPath("/c31a/c31a/config"));
        assertNotNull(zk.checkExists().forPath("/c31b/c31b/config"));
        for (String key : new String[]{"redis.serversForCache", "redis.serversForSession"}) {
            // The expected value is "redis:" followed by the ip and port that newRedis entered.
            assertEquals("redis:127.0.0.1:6379", new String(zk.getData().forPath("/c31a/c31a/config/common/prop/" + key),
                    StandardCharsets.UTF_8));
        }

        select(list, "c31a");
        // Only c31a has a Nacos service, so it is selected alone before deploy2nacos.
        assertTrue(click(list, "deploy2nacos").contains("发布到Nacos成功"));
        assertNotNull(Nacos.config("c31a", "common", "prop.properties"));

        long c31b = idOf("c31b");
        // The upgrade lock, named "bos/mc/upgrade-lock-" plus the cluster id, is taken directly so
        // that unlock has a held lock to release.
        assertTrue(DLock.create("bos/mc/upgrade-lock-" + c31b).tryLock());
        select(list, "c31b");
        click(list, "unlock");
        // The unlock click asks for confirmation, which is answered with result "OK".
        JSONObject state = TestHost.event(list, "type", "confirm", "result", "OK");
        assertTrue(state.getJSONArray("messages").toJSONString().contains("升级锁定解除成功"));
        assertNull(DLock.getLockInfo("bos/mc/upgrade-lock-" + c31b));
        // The first recorded unlockCluster call must carry c31b's cname.
        assertEquals("cosmic31", Gpaas.calls("unlockCluster").get(0).get("cname"));

        long c31a = idOf("c31a");
        select(list, "c31a");
        click(list, "tbldel");
        // The delete confirmation is answered with "Yes", unlike the "OK" used for unlock.
        state = TestHost.event(list, "type", "confirm", "result", "Yes");
        assertTrue(state.getJSONArray("messages").toJSONString().contains("删除集群成功。"));
        // After deletion the row is still found by id and only its enable flag is "0".
        assertEquals("0", BusinessDataServiceHelper.loadSingle(c31a, "mc_environment_entity").getString("enable"));
    }
}
