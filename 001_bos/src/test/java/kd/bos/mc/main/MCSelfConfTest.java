/*
 * Shows the MC self-configuration form reading Redis, MQ and database settings from MC's own
 * ZooKeeper and masking the MQ password. Saving writes the attachment settings to that ZooKeeper
 * and mc.server.url to common configuration, and the stored MQ password record keeps its value. An
 * encoded MQ password is saved first so the form has one to mask and keep, and a later save with
 * an empty service address is refused without changing mc.server.url.
 */
package kd.bos.mc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.zk.ZKFactory;

import org.junit.jupiter.api.Test;

/**
 * MC 自身配置：读出 MC 自己 ZooKeeper 中的 Redis、MQ、数据库，保存时写回 ZooKeeper 并保留已存的 MQ 密码
 */
class MCSelfConfTest {

    @Test
    void selfConfigIsShownFromOwnZooKeeperAndSaved() throws Exception {
        TestHost.url();
        // The record is keyed "mqpassword" and holds the password encoded with Encrypters.
        DynamicObject mqPassword = BusinessDataServiceHelper.newDynamicObject("mc_selfconf_entity");
        mqPassword.set("key", "mqpassword");
        mqPassword.set("value", Encrypters.encode("Mq@1234"));
        SaveServiceHelper.save(new DynamicObject[]{mqPassword});

        JSONObject state = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "mc_selfconf"))
                .getJSONObject("state");
        JSONObject values = state.getJSONObject("values");
        assertEquals("redis", values.getString("redismodel"));
        assertEquals("127.0.0.1:6379", values.getString("redisurl"));
        assertEquals("guest", values.getString("mquser"));
        // The form shows six asterisks in place of the stored password.
        assertEquals("******", values.getString("mqpassword"));
        assertEquals("postgresql", values.getString("dbtype"));
        String pageId = state.getString("pageId");
        TestHost.event(pageId, "type", "setValue", "key", "mcserviceurl", "value", "http://127.0.0.1:8090/mc");
        TestHost.event(pageId, "type", "setValue", "key", "attachmentip", "value", "127.0.0.1");
        TestHost.event(pageId, "type", "setValue", "key", "attachmenthttpport", "value", "8100");
        TestHost.event(pageId, "type", "setValue", "key", "attachmenttcpport", "value", "8101");
        state = TestHost.event(pageId, "type", "itemClick", "key", "toolbarap", "item", "save");
        assertTrue(state.getJSONArray("messages").toJSONString().contains("保存成功"), state.toJSONString());

        // The node path is the root of configUrl plus "mc/config/common/var/", where the TCP port
        // entered as "8101" must appear under attachmentServer.tcpport.
        String own = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + "mc/config/common/var/";
        assertEquals("8101", new String(ZKFactory.getZKClient(System.getProperty("configUrl")).getData()
                .forPath(own + "attachmentServer.tcpport"), StandardCharsets.UTF_8));
        assertEquals("http://127.0.0.1:8090/mc", QueryServiceHelper.queryOne("common_conf_entity", "value",
                new QFilter[]{new QFilter("number", "=", "mc.server.url")}).getString("value"));
        // Decoding still gives "Mq@1234", so saving did not write the masked value over the stored
        // password.
        assertEquals("Mq@1234", Encrypters.decode(QueryServiceHelper.queryOne("mc_selfconf_entity", "value",
                new QFilter[]{new QFilter("key", "=", "mqpassword")}).getString("value")));

        // 未填服务地址：拒绝保存，公共配置 mc.server.url 不变
        TestHost.event(pageId, "type", "setValue", "key", "mcserviceurl", "value", "");
        state = TestHost.event(pageId, "type", "itemClick", "key", "toolbarap", "item", "save");
        // The refusal names the empty field, and the check after it shows mc.server.url keeps the
        // address from the first save.
        assertTrue(state.getJSONArray("messages").toJSONString().contains("请填写mcserviceurl"), state.toJSONString());
        assertEquals("http://127.0.0.1:8090/mc", QueryServiceHelper.queryOne("common_conf_entity", "value",
                new QFilter[]{new QFilter("number", "=", "mc.server.url")}).getString("value"));
    }
}
