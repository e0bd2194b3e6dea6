/*
 * Grants one cluster to a fresh user through the permission assignment form and checks that the
 * user's cluster list then shows only that cluster. Two clusters are created at an address that
 * does not answer. The cluster is chosen in the F7 list by locating its row number, the view
 * permission is ticked in the tree, added, then saved from the toolbar. The environment list
 * opened as the new user must equal exactly the granted cluster.
 */
package kd.bos.mc.permit;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mc.Pages;

import org.junit.jupiter.api.Test;

/**
 * 管理员给用户授一个集群的权限，该用户的集群列表只见此集群
 */
class AssignPermFormTest {

    /**
     * Maps list rows to their "number" values in row order; a row lacking the key yields null.
     */
    private static List<String> numbers(JSONArray rows) {
        return rows.stream().map(r -> ((JSONObject) r).getString("number")).collect(Collectors.toList());
    }

    @Test
    void userGivenOneClusterSeesOnlyIt() throws Exception {
        long user = Pages.newUser("u_perm", "13700000021", "Abc@12345");
        // Two clusters exist so that the final list proves the second one is filtered out for this
        // user, not merely missing.
        Pages.clusterWithDc("c_perm_a", "127.0.0.1:1", "t_perm_a", "dc_perm_a");
        Pages.clusterWithDc("c_perm_b", "127.0.0.1:1", "t_perm_b", "dc_perm_b");

        JSONObject open = new JSONObject();
        open.put("formId", "mc_assign_permit");
        // The target user is passed as a custom parameter in string form, taken from the id
        // returned by `newUser`.
        open.put("customParams", Collections.singletonMap("userId", String.valueOf(user)));
        String page = Pages.open(ADMIN, open).getString("pageId");
        String pick = Pages.child(Pages.event(ADMIN, page, "type", "operation", "key", "showclusterf7"), "bos_listf7");
        // The row index is found by number because list order is not fixed. If c_perm_a were
        // absent, `indexOf` gives -1 and that index would be sent in the select event.
        int row = numbers(Pages.rows(Pages.state(ADMIN, pick), "billlistap")).indexOf("c_perm_a");
        Pages.event(ADMIN, pick, "type", "select", "rows", new int[]{row});
        Pages.event(ADMIN, pick, "type", "click", "key", "btnok");
        // Ticking the "cluster#view" tree node and then clicking `btnadd` stages the view
        // permission for the selected cluster; nothing is stored until the toolbar save.
        Pages.event(ADMIN, page, "type", "treeCheck", "key", "treeviewap", "ids", Collections.singletonList("cluster#view"));
        Pages.event(ADMIN, page, "type", "click", "key", "btnadd");
        assertTrue(Pages.messages(Pages.event(ADMIN, page, "type", "itemClick", "key", "toolbarap", "item", "btnsave"))
                .contains("保存成功"));

        JSONObject list = Pages.open("u_perm", new JSONObject(Collections.singletonMap("billFormId", "mc_environment_entity")));
        // `assertEquals` on the whole list requires exactly one row, so any extra visible cluster
        // fails the test.
        assertEquals(Collections.singletonList("c_perm_a"), numbers(Pages.rows(list, "billlistap")));
    }
}
