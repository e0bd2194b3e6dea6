/*
 * Handles an API call that registers a database connection. It checks the type against the
 * instance-name and cluster rules, then merges ip/port and urls into one address list. A duplicate
 * connection name is rejected. It then tests the connection through SqlHelper with the encoded
 * password, and saves the DbConnection only if the instance is found. The saved record is reloaded
 * by name, and a summary of it is returned.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

@McApiAuth(type = 5)
public class CreateDbConnectionService extends McApiService {

    /**
     * Must be unique among mc_dbconnection_entity names; the check happens before any connection
     * attempt.
     */
    @McApiParam(length = 100)
    public String name;

    @McApiParam
    public String type;

    @McApiParam(notNull = false)
    public String ip;

    /**
     * Left as 0 when absent, in which case it is filled from the first resolved address before
     * saving.
     */
    @McApiParam(notNull = false)
    public int port;

    @McApiParam
    public String username;

    @McApiParam
    public String password;

    @McApiParam(name = "instancename", notNull = false)
    public String instance;

    /**
     * Comma-separated address list; when both urls and ip are given, urls decides whether input is
     * present and whether the connection counts as a cluster.
     */
    @McApiParam(notNull = false)
    public String urls;

    @McApiParam(name = "iscluster", notNull = false)
    public boolean isCluster;

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        // region 参数校验
        // 1. type,instance_name
        MCDBType mcdbType = MCDBType.getByDbName(type);
        if (mcdbType == MCDBType.MYSQL) {
            LOGGER.info(String.format("创建数据库传入类型：%s", type));
        }
        boolean mustInputInstance = mcdbType.mustInputInstance();
        if (mustInputInstance && StringUtils.isEmpty(instance)) {
            return error("需要填写实例名");
        }
        // Types that take no instance name store an empty one, even if the caller sent a value.
        if (!mustInputInstance) {
            instance = StringUtils.getEmpty();
        }
        // 2. ip,urls
        String url = StringUtils.isEmpty(urls) ? ip : urls;
        if (StringUtils.isEmpty(url)) {
            return error("ip与urls参数至少传入一个（若都传将以urls为准）");
        }
        // 3. iscluster,urls
        boolean actualCluster = isCluster || (url.split(",").length > 1);
        if (actualCluster && !mcdbType.isSupportedCluster()) {
            return error("该数据库类型暂不支持配置集群模式");
        }
        // endregion

        // region 创建数据源动作
        List<MCDBAddress> addresses = new ArrayList<>();
        if (StringUtils.isNotEmpty(ip)) {
            addresses.add(new MCDBAddress(ip, port));
        }
        for (MCDBAddress address : MCDBAddress.getAddresses(urls)) {
            if (!addresses.contains(address)) {
                addresses.add(address);
            }
        }

        boolean exists;
        // 判断连接名是否存在
        exists = QueryServiceHelper.exists("mc_dbconnection_entity", new QFilter[]{new QFilter("name", "=", name)});
        if (exists) {
            return error("该名称已存在");
        }
        // 加密数据库密码
        password = Encrypters.encode(password);
        SqlHelper sqlHelper = new SqlHelper(type, addresses, username, password, instance);
        // 判断该实例是否存在
        exists = sqlHelper.dbExists(instance);
        // An instance that cannot be found stops the call before anything is saved; the detail is
        // logged and returned to the caller.
        if (!exists) {
            String errorMessage = sqlHelper.getErrorMessage(instance);
            Tools.addLog("mc_dbconnection_entity", "调用创建数据源接口", errorMessage);
            return error("连接失败:" + errorMessage);
        }

        // 连接成功，保存数据
        if (StringUtils.isEmpty(ip)) {
            ip = addresses.get(0).getHost();
        }
        if (port == 0) {
            port = addresses.get(0).getPort();
        }
        DbConnection conn = new DbConnection();
        conn.setName(name);
        conn.setType(type);
        conn.setIp(ip);
        conn.setPort(port);
        conn.setUrls(urls);
        conn.setUserName(username);
        conn.setPassword(password);
        conn.setInstanceName(instance);
        conn.setCluster(actualCluster);
        DbConnectionService.saveDbConnection(conn);
        // endregion

        // 获取该库关键信息返回
        JSONObject dc = getDbConnection(name);
        Tools.addLog("mc_dbconnection_entity", "新增", "调用接口创建数据源[" + conn.getName() + "]成功");
        return success("新增数据库连接信息成功", dc);
    }

    /**
     * Returns an empty object if no row matches the name; the result carries id, name, url, type,
     * instance name and user name, but not the password.
     */
    private static JSONObject getDbConnection(String name) {
        JSONObject rs = new JSONObject();
        DynamicObject dc = BusinessDataServiceHelper.loadSingle("mc_dbconnection_entity",
                EntityUtils.getAllFieldStr(DbConnectionEntity.class), new QFilter[]{new QFilter("name", "=", name)});
        if (Objects.isNull(dc)) {
            return rs;
        }
        long id = dc.getLong("id");
        String type = dc.getString("dbtype");
        rs.put("id", id);
        rs.put("name", dc.getString("name"));
        rs.put("url", MCDBAddress.getUrls(dc));
        rs.put("db_type", type);
        rs.put("instancename", dc.getString("instancename"));
        rs.put("username", dc.getString("username"));
        return rs;
    }
}
