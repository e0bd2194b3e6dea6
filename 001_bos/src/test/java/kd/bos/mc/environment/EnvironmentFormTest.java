/*
 * Drives the cluster form through TestHost page events the way a user would, then checks what was
 * stored. openNewCluster opens a blank form and fills the five fields a save needs, and save
 * clicks the main toolbar's save item. saveNewCluster chains the two against the live ZooKeeper
 * address and resolves the new id through EnvironmentListTest.idOf, and other test classes reuse
 * it. newRedis creates a Redis record through its own form so a cluster can reference it. The test
 * walks the ZooKeeper check, the Redis popup, the monitor popup and the final save in that order,
 * because each step reads the page state left by the one before.
 */
package kd.bos.mc.environment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.outside.OutsideServers;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 集群界面编辑、ZooKeeper 校验、选 Redis、测试 monitor 并保存
 */
public class EnvironmentFormTest {

    /** 新集群界面填好编码、名称、服务地址与 ZooKeeper（本机的 ZooKeeper，根路径 /编码） */
    static String openNewCluster(String number, String zkUrl) throws Exception {
        // Opening by formId gives a new, empty edit form, and the pageId in the returned state is
        // the target of every later event on it.
        String pageId = TestHost.post(TestHost.ADMIN, "/form/open",
                Collections.singletonMap("formId", "mc_environment_entity")).getJSONObject("state").getString("pageId");
        TestHost.event(pageId, "type", "setValue", "key", "number", "value", number);
        TestHost.event(pageId, "type", "setValue", "key", "name", "value", number + "集群");
        TestHost.event(pageId, "type", "setValue", "key", "serviceurl", "value", "http://127.0.0.1:18091/ierp");
        TestHost.event(pageId, "type", "setValue", "key", "zkurl", "value", zkUrl);
        // The ZooKeeper root path is built from the number, so cluster "c30" gets "/c30";
        // EnvironmentListTest finds published nodes for c31a under "/c31a/c31a/config" because of
        // this.
        TestHost.event(pageId, "type", "setValue", "key", "zkrootpath", "value", "/" + number);
        return pageId;
    }

    static JSONObject save(String pageId) throws Exception {
        return TestHost.event(pageId, "type", "itemClick", "key", "tbmain", "item", "bar_save");
    }

    /** 经界面保存的集群 id */
    public static long saveNewCluster(String number) throws Exception {
        // Called before the first form request, as each test in these files does.
        TestHost.url();
        String messages = save(openNewCluster(number, OutsideServers.getZooKeeperAddress()))
                .getJSONArray("messages").toJSONString();
        assertTrue(messages.contains("保存成功"), messages);
        // The id is read back by number instead of from the save response, so the number given
        // must not collide with another saved cluster.
        return EnvironmentListTest.idOf(number);
    }

    /** Redis 经其页面新增（首页菜单 Redis） */
    static long newRedis(String number, String name) throws Exception {
        String redisForm = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "mc_redis_entity"))
                .getJSONObject("state").getString("pageId");
        for (String[] kv : new String[][]{{"number", number}, {"name", name}, {"ip", "127.0.0.1"}, {"port", "6379"}}) {
            TestHost.event(redisForm, "type", "setValue", "key", kv[0], "value", kv[1]);
        }
        // The Redis form saves through the "save" operation instead of a toolbar click, and the
        // new record's id comes from the response's values.
        return TestHost.event(redisForm, "type", "operation", "key", "save").getJSONObject("values").getLongValue("id");
    }

    @Test
    void clusterIsEditedAndSavedThroughItsForm() throws Exception {
        TestHost.url();
        long redis = newRedis("r30", "缓存30");
        // The file sits under the outside HTTP server's directory at monitor/m30.json, matching
        // the /monitor/m30 URL entered on the monitor page below; its password is the one the
        // connection test must accept.
        Path monitorFile = OutsideServers.getHttp().getDir().resolve("monitor/m30.json");
        Files.createDirectories(monitorFile.getParent());
        Files.write(monitorFile, ("{\"username\":\"admin\",\"password\":\"Mon@1234\",\"instances\":[{\"instanceId\":\"i1\","
                + "\"appName\":\"cosmic\",\"clusterName\":\"c30\",\"properties\":{\"isRunningInsideContainer\":\"true\"}}]}")
                .getBytes(StandardCharsets.UTF_8));

        // Port 1 on localhost makes the first save fail with the address-format or availability
        // message; the same page then gets the real address, so no second form is needed.
        String pageId = openNewCluster("c30", "127.0.0.1:1");
        assertTrue(save(pageId).getJSONArray("messages").toJSONString().contains("配置ZK地址格式错误(ip:port)或集群不可用"));
        TestHost.event(pageId, "type", "setValue", "key", "zkurl", "value", OutsideServers.getZooKeeperAddress());

        // Clicking redisselect opens a child page, taken from index 0 of the children list.
        JSONObject state = TestHost.event(pageId, "type", "click", "key", "redisselect");
        String redisPage = state.getJSONArray("children").getJSONObject(0).getString("pageId");
        TestHost.event(redisPage, "type", "f7", "key", "rediscache", "ids", Collections.singletonList(redis));
        state = TestHost.event(redisPage, "type", "itemClick", "key", "toolbarap", "item", "bar_confirm");
        // The cluster page's state is fetched again because the summary text is written to the
        // parent page after the popup confirms; it joins the fixed prefix "redis缓存:" with the
        // chosen Redis name "缓存30".
        state = TestHost.post(TestHost.ADMIN, "/form/state?pageId=" + pageId, Collections.emptyMap()).getJSONObject("state");
        assertEquals("redis缓存:缓存30", state.getJSONObject("values").getString("redisselect"));

        state = TestHost.event(pageId, "type", "click", "key", "monitorconfig");
        // The monitor popup is read from index 1 of the children list, not 0 as for the Redis
        // popup.
        String monitorPage = state.getJSONArray("children").getJSONObject(1).getString("pageId");
        TestHost.event(monitorPage, "type", "setValue", "key", "url", "value", "http://127.0.0.1:18091/monitor/m30");
        TestHost.event(monitorPage, "type", "setValue", "key", "username", "value", "admin");
        // A wrong password goes in first so the test_connect rejection message is checked before
        // the correct one is entered.
        TestHost.event(monitorPage, "type", "setValue", "key", "pass", "value", "wrong");
        assertTrue(TestHost.event(monitorPage, "type", "click", "key", "test_connect").getJSONArray("messages")
                .toJSONString().contains("用户名或密码错误"));
        TestHost.event(monitorPage, "type", "setValue", "key", "pass", "value", "Mon@1234");
        // With the correct password btnok must close the popup, handing the monitor settings back
        // to the cluster page.
        assertTrue(TestHost.event(monitorPage, "type", "click", "key", "btnok").getBooleanValue("closed"));

        assertTrue(save(pageId).getJSONArray("messages").toJSONString().contains("保存成功"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "id",
                new QFilter[]{new QFilter("number", "=", "c30")});
        // A cluster saved through the form has enable "1"; EnvironmentListTest expects "0" after
        // deletion.
        assertEquals("1", saved.getString("enable"));
        assertEquals(redis, saved.getDynamicObject("rediscache").getLong("id"));
        JSONObject monitor = JSON.parseObject(saved.getString("entitymonitorconfig"));
        assertEquals("http://127.0.0.1:18091/monitor/m30", monitor.getString("url"));
        // Only inequality with the plain password is asserted, so the stored form of pass is not
        // pinned down.
        assertFalse("Mon@1234".equals(monitor.getString("pass")));
    }
}
