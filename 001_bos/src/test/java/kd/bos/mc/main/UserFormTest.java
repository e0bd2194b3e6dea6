/*
 * Exercises the user form (`mc_new_user`) and its password dialogs by posting open and event
 * requests through `TestHost` and reading the stored `mc_user` rows back. `openUserForm` fills
 * name, display name and phone but leaves the password empty; `save` returns the message array as
 * JSON text so callers can test substrings. The tests cover a first save refused for a missing
 * required field, then success and visibility in the list. They also cover refusals for a
 * duplicate username and a malformed phone, with nothing stored. Finally they check that an
 * admin-set password counts as an initial password, and that a user's own change is refused on a
 * wrong old password and not applied by a later save.
 */
package kd.bos.mc.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.Pages;
import kd.bos.mc.TestHost;
import kd.bos.mc.service.UserService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.junit.jupiter.api.Test;

/**
 * 管理员在用户界面新增用户，保存后用户列表可见；重名拒绝；管理员设置密码、用户修改密码
 */
class UserFormTest {

    /**
     * Opens a new user form and returns its page id. The display name is fixed, and the password
     * is deliberately left unset so each caller decides whether the first save should fail on
     * required fields.
     */
    static String openUserForm(String username, String phone) throws Exception {
        String pageId = TestHost.post(TestHost.ADMIN, "/form/open",
                Collections.singletonMap("formId", "mc_new_user")).getJSONObject("state").getString("pageId");
        TestHost.event(pageId, "type", "setValue", "key", "username", "value", username);
        TestHost.event(pageId, "type", "setValue", "key", "name", "value", "张三");
        TestHost.event(pageId, "type", "setValue", "key", "displayphone", "value", phone);
        return pageId;
    }

    /**
     * Clicks save and returns all messages of the response as one JSON string, so a test can check
     * for one message without knowing its position.
     */
    static String save(String pageId) throws Exception {
        return TestHost.event(pageId, "type", "click", "key", "btnsave").getJSONArray("messages").toJSONString();
    }

    @Test
    void adminCreatesUserThroughTheForm() throws Exception {
        String pageId = openUserForm("zhangsan", "13800138000");
        // The password is still empty here, so the first save must fail with the required-field
        // message and nothing is written yet.
        assertTrue(save(pageId).contains("必填项不能为空，请检查"));

        TestHost.event(pageId, "type", "setValue", "key", "password", "value", "Abc@12345");
        assertTrue(save(pageId).contains("保存成功"));
        // The form's "displayphone" value must end up in the stored "phone" column. The stored
        // password must not be the plain text, only something `PasswordEncryptUtil.authenticate`
        // accepts for it.
        DynamicObject user = QueryServiceHelper.queryOne("mc_user", "id, password, phone",
                new QFilter[]{new QFilter("number", "=", "zhangsan")});
        assertEquals("13800138000", user.getString("phone"));
        assertTrue(PasswordEncryptUtil.authenticate(user.getString("password"), "Abc@12345"));

        // Opening with "billFormId" instead of "formId" yields the list page; its `billlistap`
        // rows must include the new username.
        JSONObject list = TestHost.post(TestHost.ADMIN, "/form/open",
                Collections.singletonMap("billFormId", "mc_new_user")).getJSONObject("state");
        assertTrue(list.getJSONObject("controls").getJSONObject("billlistap").getJSONArray("rows").stream()
                .anyMatch(r -> "zhangsan".equals(((JSONObject) r).getString("number"))));
    }

    @Test
    void userRulesRefuseBadInput() throws Exception {
        // "administrator" is expected to exist already, so even valid phone and password values
        // must be refused as a duplicate username.
        String pageId = openUserForm("administrator", "13900139000");
        TestHost.event(pageId, "type", "setValue", "key", "password", "value", "Abc@12345");
        assertTrue(save(pageId).contains("该用户名已存在，请检查"));

        // A three-digit phone is rejected by format, and the follow-up query shows the refused
        // save wrote no row.
        pageId = openUserForm("lisi", "139");
        TestHost.event(pageId, "type", "setValue", "key", "password", "value", "Abc@12345");
        assertTrue(save(pageId).contains("手机号格式有误，请检查"));
        assertFalse(QueryServiceHelper.exists("mc_user", new QFilter[]{new QFilter("number", "=", "lisi")}));
    }

    private static String password(long userId) {
        // Reads the stored, encoded password of a user; tests compare it only through
        // `authenticate`.
        return UserService.getPSD(userId);
    }

    @Test
    void duplicateNameIsRefusedAndPasswordsChangeOnlyAsAllowed() throws Exception {
        // The user is created first and the form then reuses its name with a different phone,
        // showing that the duplicate check keys on the username alone.
        long id = Pages.newUser("u_pwd", "13700000011", "Abc@12345");
        String pageId = openUserForm("u_pwd", "13700000012");
        TestHost.event(pageId, "type", "setValue", "key", "password", "value", "Abc@12345");
        assertTrue(save(pageId).contains("该用户名已存在，请检查"));

        // 管理员为用户设置的密码为初始密码
        JSONObject open = new JSONObject();
        open.put("formId", "mc_new_user");
        // Adding "pkId" to the open request opens the existing user's record instead of a blank
        // form.
        open.put("pkId", id);
        String edit = Pages.open(TestHost.ADMIN, open).getString("pageId");
        // As admin, clicking the password field opens the `mc_set_pwd` dialog. The two text fields
        // carry the new password and its repeat.
        String set = Pages.child(Pages.event(TestHost.ADMIN, edit, "type", "click", "key", "password"), "mc_set_pwd");
        Pages.event(TestHost.ADMIN, set, "type", "setValue", "key", "textfield1", "value", "Set@12345");
        Pages.event(TestHost.ADMIN, set, "type", "setValue", "key", "textfield2", "value", "Set@12345");
        Pages.event(TestHost.ADMIN, set, "type", "click", "key", "btnok");
        assertTrue(PasswordEncryptUtil.authenticate(password(id), "Set@12345"));
        // A password set by the admin is flagged as an initial password, which is what triggers
        // the home page warning in the console test.
        assertTrue(UserService.isInitialPwd(id));

        // 用户改自己的密码：旧密码错误时，关闭再保存也不改
        edit = Pages.open("u_pwd", open).getString("pageId");
        // The same click made by the user on their own record opens `mc_change_pwd` instead, which
        // asks for the old password in "textfield".
        String change = Pages.child(Pages.event("u_pwd", edit, "type", "click", "key", "password"), "mc_change_pwd");
        Pages.event("u_pwd", change, "type", "setValue", "key", "textfield", "value", "Wrong@123");
        Pages.event("u_pwd", change, "type", "setValue", "key", "textfield1", "value", "New@12345");
        Pages.event("u_pwd", change, "type", "setValue", "key", "textfield2", "value", "New@12345");
        assertTrue(Pages.messages(Pages.event("u_pwd", change, "type", "click", "key", "btnok"))
                .contains("输入旧密码不正确"));
        // The dialog is closed after the refusal and the record saved anyway. The stored password
        // must still be the admin-set one, so neither step applies the refused change.
        Pages.event("u_pwd", change, "type", "close");
        Pages.event("u_pwd", edit, "type", "click", "key", "btnsave");
        assertTrue(PasswordEncryptUtil.authenticate(password(id), "Set@12345"));
    }
}
