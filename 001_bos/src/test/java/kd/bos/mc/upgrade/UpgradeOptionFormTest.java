/*
 * Saves the upgrade options of one cluster from its list and checks the saved row, the audit log
 * and the reset. Saving creates an option row tied to the cluster's environment id, while the row
 * loaded by the fixed id keeps max_q 3. Reset then sets the cluster's own row back to that value.
 */
package kd.bos.mc.upgrade;

import static kd.bos.mc.TestHost.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.Pages;
import kd.bos.mc.auditlog.AuditLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.jupiter.api.Test;

/**
 * 集群列表的升级选项：保存默认选项时为集群新建一份选项（默认选项不变，记审计日志），重置恢复默认
 */
class UpgradeOptionFormTest {

    @Test
    void savingTheDefaultMakesTheClusterRowAndResetRestores() throws Exception {
        Pages.clusterWithDc("c_opt", "127.0.0.1:1", "t_opt", "dc_opt");
        long env = QueryServiceHelper.queryOne("mc_environment_entity", "id",
                new QFilter[]{new QFilter("number", "=", "c_opt")}).getLong("id");
        String list = Upgrades.clusterList("c_opt");
        String page = Pages.child(Pages.event(ADMIN, list, "type", "itemClick", "key", "toolbarap", "item", "option"),
                "mc_upgrade_option");
        // Changes max_q from 3 to 7 so the saved row can be told apart from the row that keeps 3.
        Pages.event(ADMIN, page, "type", "setValue", "key", "max_q", "value", 7);
        JSONObject s = Pages.event(ADMIN, page, "type", "click", "key", "btn_save");
        assertTrue(Pages.messages(s).contains("保存成功。"), s.toJSONString());
        DynamicObject own = BusinessDataServiceHelper.loadSingle("mc_upgrade_option", "id, max_q, config_tag",
                new QFilter[]{new QFilter("envid", "=", env)});
        assertEquals(7, own.getInt("max_q"));
        // The same value must also appear in the JSON kept in config_tag, not only in the max_q
        // column.
        assertTrue(own.getString("config_tag").contains("\"max_q\":7"), own.getString("config_tag"));
        assertEquals(3, BusinessDataServiceHelper.loadSingle(1559560200514451456L, "mc_upgrade_option").getInt("max_q"));
        // 审计日志进队列，由守护线程定时入库
        AuditLog.getInstance().saveNow();
        assertTrue(QueryServiceHelper.exists("mc_audit_log", new QFilter[]{
                new QFilter("modifybillid", "=", String.valueOf(env))}));

        // After saving, the open page is bound to the cluster's own row, so reset acts on that
        // row.
        assertEquals(own.getLong("id"), Pages.state(ADMIN, page).getJSONObject("values").getLongValue("id"));
        Pages.event(ADMIN, page, "type", "click", "key", "btn_reset");
        // Reset keeps the row and its id but sets max_q back to 3.
        assertEquals(3, BusinessDataServiceHelper.loadSingle(own.getLong("id"), "mc_upgrade_option").getInt("max_q"));
    }
}
