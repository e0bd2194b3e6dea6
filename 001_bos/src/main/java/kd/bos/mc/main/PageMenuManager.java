/*
 * Defines the left navigation of the management center home page as a fixed table of form id,
 * label and open type. getAppItems builds the menu JSON from this table, and getOpenType answers
 * how a clicked node opens.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.StringUtils;

/**
 * 管理中心首页左侧导航菜单，菜单节点id即打开的表单id
 */
public class PageMenuManager {

    /**
     * 打开方式：列表(缺省)；非空，以便二次校验回传时按分隔符拆分不丢失
     */
    private static final String LIST = "LIST";
    /**
     * 打开方式：动态表单页签
     */
    private static final String ENTITY = "ENTITY";
    /**
     * 打开方式：外部链接
     */
    private static final String LINK = "LINK";

    /**
     * 菜单：id，名称，打开方式
     */
    private static final String[][] MENUS = {
            {"mc_environment_entity", "集群", LIST},
            {"mc_tenants", "租户", LIST},
            {"mc_machine_entity", "机器信息", LIST},
            {"mc_dbconnection_entity", "数据库连接", LIST},
            {"mc_dbkey_entity", "路由类型", LIST},
            {"routekey_entity", "数据库路由", LIST},
            {"mc_datacenter_db_rule", "分库模板", LIST},
            {"mc_zookeeper_entity", "ZooKeeper", LIST},
            {"mc_redis_entity", "Redis", LIST},
            {"mc_nacos_entity", "Nacos", LIST},
            {"mc_eslog_entity", "ES服务", LIST},
            {"mc_kms_entity", "密钥管理", LIST},
            {"mc_kms_config", "加密配置", ENTITY},
            {"mc_new_user", "用户管理", LIST},
            {"common_conf", "公共配置", ENTITY},
            {"mc_selfconf", "管理中心配置", ENTITY},
            {"mc_audit_log", "审计日志", LIST},
            {"mc_cosmic_guard", "基础设施", LINK}
    };

    /**
     * 菜单数据：id，name，imageUrl，parentId，formid
     */
    public JSONArray getAppItems() {
        JSONArray items = new JSONArray();
        for (String[] menu : MENUS) {
            JSONObject item = new JSONObject();
            // id and formid both take the form id, so a clicked node opens the form with the same
            // id.
            item.put("id", menu[0]);
            item.put("name", menu[1]);
            item.put("imageUrl", StringUtils.getEmpty());
            // No item names a parent, so all items sit at one level.
            item.put("parentId", StringUtils.getEmpty());
            item.put("formid", menu[0]);
            items.add(item);
        }
        return items;
    }

    /**
     * 菜单的打开方式
     */
    public static String getOpenType(String nodeId) {
        // Linear search over MENUS: "mc_kms_config" gives ENTITY, "mc_cosmic_guard" gives LINK,
        // and any id not listed gives LIST.
        for (String[] menu : MENUS) {
            if (menu[0].equals(nodeId)) {
                return menu[2];
            }
        }
        return LIST;
    }
}
