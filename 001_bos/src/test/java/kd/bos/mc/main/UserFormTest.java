package kd.bos.mc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.TestHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.junit.jupiter.api.Test;

/**
 * J26：管理员在用户界面新增用户，保存后用户列表可见
 */
class UserFormTest {

    static String openUserForm(String username, String phone) throws Exception {
        String pageId = TestHost.post(TestHost.ADMIN, "/form/open",
                Collections.singletonMap("formId", "mc_new_user")).getJSONObject("state").getString("pageId");
        TestHost.event(pageId, "type", "setValue", "key", "username", "value", username);
        TestHost.event(pageId, "type", "setValue", "key", "name", "value", "张三");
        TestHost.event(pageId, "type", "setValue", "key", "displayphone", "value", phone);
        return pageId;
    }

    static String save(String pageId) throws Exception {
        return TestHost.event(pageId, "type", "click", "key", "btnsave").getJSONArray("messages").toJSONString();
    }

    @Test
    void adminCreatesUserThroughTheForm() throws Exception {
        String pageId = openUserForm("zhangsan", "13800138000");
        assertTrue(save(pageId).contains("必填项不能为空，请检查"));

        TestHost.event(pageId, "type", "setValue", "key", "password", "value", "Abc@12345");
        assertTrue(save(pageId).contains("保存成功"));
        DynamicObject user = QueryServiceHelper.queryOne("mc_user", "id, password, phone",
                new QFilter[]{new QFilter("number", "=", "zhangsan")});
        assertEquals("13800138000", user.getString("phone"));
        assertTrue(PasswordEncryptUtil.authenticate(user.getString("password"), "Abc@12345"));

        JSONObject list = TestHost.post(TestHost.ADMIN, "/form/open",
                Collections.singletonMap("billFormId", "mc_new_user")).getJSONObject("state");
        assertTrue(list.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").stream()
                .anyMatch(r -> "zhangsan".equals(((JSONObject) r).getString("number"))));
    }

    @Test
    void userRulesRefuseBadInput() throws Exception {
        String pageId = openUserForm("administrator", "13900139000");
        TestHost.event(pageId, "type", "setValue", "key", "password", "value", "Abc@12345");
        assertTrue(save(pageId).contains("该用户名已存在，请检查"));

        pageId = openUserForm("lisi", "139");
        TestHost.event(pageId, "type", "setValue", "key", "password", "value", "Abc@12345");
        assertTrue(save(pageId).contains("手机号格式有误，请检查"));
        assertFalse(QueryServiceHelper.exists("mc_user", new QFilter[]{new QFilter("number", "=", "lisi")}));
    }
}
