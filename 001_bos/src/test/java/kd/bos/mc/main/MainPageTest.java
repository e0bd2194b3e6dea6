/*
 * Drives the console home page, the cluster card and the first-admin dialog through the `Pages`
 * helpers and checks their messages, child pages and stored rows. The first test saves a database
 * connection with a weak password. It then expects the initial-password warning and a notice
 * child. Opening the user node in the navigation tree must pass a password check before the user
 * list appears. The second test builds one cluster whose service address points at the test host's
 * HTTP port and one at port 1, and checks which list each lands in. The third clears the current
 * admin flag so a plain user is asked to pick an admin. It restores both flags in `finally`.
 */
package kd.bos.mc.main;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.Pages;
import kd.bos.mc.TestHost;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 首页（MC 自身版本、初始密码提示、弱密码公告、二次校验后打开用户菜单）、集群卡片、首次指定管理员
 */
class MainPageTest {

    @Test
    void adminHomePageWarnsAndOpensUserMenuAfterSecondCheck() throws Exception {
        // Saved before anything else so the console has a weak-password connection to warn about.
        // It is deleted in `finally`, so other tests never see it even when an assertion fails.
        DynamicObject weak = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        weak.set("name", "conn_weak");
        weak.set("password", Encrypters.encode("admin123"));
        SaveServiceHelper.save(new DynamicObject[]{weak});
        try {
            assertEquals("5.0.005", VersionRecordService.getSelfDCVersion());
            JSONObject main = Pages.open(ADMIN, "mc_main_console");
            String pageId = main.getString("pageId");
            assertTrue(Pages.messages(main).contains("当前用户密码为初始密码，请修改密码。"));
            // Only the presence of the notice child is used here; its page id is discarded.
            Pages.child(main, "mc_msg_notice");

            main = Pages.event(ADMIN, pageId, "type", "treeMenu", "key", "navigationbar", "nodeId", "mc_new_user");
            String checker = Pages.child(main, "mc_second_checker");
            // A wrong password must be refused with an "incorrect password" message before the
            // right one is tried, so both branches of the check run on the same checker page.
            Pages.event(ADMIN, checker, "type", "setValue", "key", "textfield", "value", "Wrong@1234");
            assertTrue(Pages.messages(Pages.event(ADMIN, checker, "type", "click", "key", "btnok"))
                    .contains("输入密码不正确"));
            Pages.event(ADMIN, checker, "type", "setValue", "key", "textfield", "value", "Kingdee@1234");
            Pages.event(ADMIN, checker, "type", "click", "key", "btnok");
            // After the correct password the console must hold a `bos_list` child whose id is the
            // tree node id, a colon and the console page id. For example, "mc_new_user:" followed
            // by the pageId read at the start.
            assertEquals("mc_new_user:" + pageId, Pages.child(Pages.state(ADMIN, pageId), "bos_list"));
        } finally {
            DeleteServiceHelper.delete("mc_dbconnection_entity", new QFilter[]{new QFilter("id", "=", weak.getPkValue())});
        }
    }

    /**
     * Collects the "number" value of every list row in row order. A row without that key
     * contributes null, so `contains` and `indexOf` on the result simply miss it.
     */
    private static List<String> numbers(JSONArray rows) {
        return rows.stream().map(r -> ((JSONObject) r).getString("number")).collect(Collectors.toList());
    }

    @Test
    void clusterWhoseMserviceAnswersCountsAsRunning() throws Exception {
        // Two clusters with data centres. The first points at the host's own HTTP port, which
        // answers. The second points at loopback port 1, where no reply is expected.
        Pages.clusterWithDc("c_card_up", "127.0.0.1:" + TestHost.setting("outside.http.port"), "t_card_up", "dc_card_up");
        Pages.clusterWithDc("c_card_down", "127.0.0.1:1", "t_card_down", "dc_card_down");
        String card = Pages.open(ADMIN, "mc_cluster_card").getString("pageId");
        // The reset operation runs before either filter is clicked, and the filter lists are read
        // only after it.
        Pages.event(ADMIN, card, "type", "operation", "key", "reset");

        Pages.event(ADMIN, card, "type", "click", "key", "enable");
        // The enable click opens a list page whose id is "enableEnvsView-" plus the card page id.
        // The assertion requires the answering cluster to be there and the other to be absent.
        List<String> running = numbers(Pages.rows(Pages.state(ADMIN, "enableEnvsView-" + card), "billlistap"));
        assertTrue(running.contains("c_card_up") && !running.contains("c_card_down"), running.toString());
        Pages.event(ADMIN, card, "type", "click", "key", "unable");
        // The disable filter uses the matching "unableEnvsView-" page id.
        assertTrue(numbers(Pages.rows(Pages.state(ADMIN, "unableEnvsView-" + card), "billlistap")).contains("c_card_down"));
    }

    @Test
    void firstAdminIsChosenWhenThereIsNone() throws Exception {
        long user = Pages.newUser("u_first", "13700000001", "Abc@12345");
        // The current admin id is taken before the flag is cleared, so the `finally` block can
        // restore it.
        long admin = UserUtils.getAdminId();
        // With no user flagged as admin, opening the console as u_first must bring up the
        // `selectadmin` child page.
        setAdmin(admin, false);
        try {
            String select = Pages.child(Pages.open("u_first", "mc_main_console"), "selectadmin");
            // The F7 event fills the base-data field with the new user's id; the confirm message
            // then names that user and phone.
            Pages.event("u_first", select, "type", "f7", "key", "basedatafield", "ids", Collections.singletonList(user));
            assertTrue(Pages.messages(Pages.event("u_first", select, "type", "click", "key", "btnok"))
                    .contains("确认设置用户u_first(手机号:13700000001)为管理员？"));
            // Only the "Yes" answer to the confirmation writes the admin flag checked on the next
            // line.
            Pages.event("u_first", select, "type", "confirm", "result", "Yes");
            assertTrue(UserUtils.isAdmin(user));
        } finally {
            // The test user's flag is cleared before the original admin's flag is set back, so the
            // setup ends with one admin again.
            setAdmin(user, false);
            setAdmin(admin, true);
        }
    }

    /**
     * Loads only the `isadmin` field of the `mc_user` row with the given id, sets it and saves the
     * row back. There is no null check, so a missing id fails on `user.set`.
     */
    private static void setAdmin(long userId, boolean admin) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle("mc_user", "isadmin",
                new QFilter[]{new QFilter("id", "=", userId)});
        user.set("isadmin", admin);
        SaveServiceHelper.save(new DynamicObject[]{user});
    }
}
