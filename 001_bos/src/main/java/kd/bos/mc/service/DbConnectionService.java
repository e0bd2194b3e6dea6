/*
 * Reads and writes database connection definitions in "mc_dbconnection_entity" and finds which
 * data centers and environments use a connection. saveDbConnection turns a DbConnection into a new
 * entity row. For clustered types it splits a comma-separated list of host:port pairs into entry
 * rows. converseDbConnection maps entity rows back into DbConnection objects for getDBInfoByIds.
 * getWeakPsdDbIds decodes the stored passwords and checks each one against a dictionary from
 * MCProperties.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.MCProperties;
import kd.bos.mc.entity.DbConnectionEntity;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据库连接服务类
 */
public class DbConnectionService {

    public static DynamicObject getDbConnection(long id) {
        return BusinessDataServiceHelper.loadSingle("mc_dbconnection_entity", EntityUtils.getAllFieldStr(DbConnectionEntity.class),
                new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObject[] getDbConnections(Collection<Object> ids) {
        return BusinessDataServiceHelper.load("mc_dbconnection_entity", EntityUtils.getAllFieldStr(DbConnectionEntity.class),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static String getPassword(long id) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_dbconnection_entity", "password",
                new QFilter[]{new QFilter("id", "=", id)});
        if (Objects.isNull(data)) {
            return null;
        }
        return data.getString("password");
    }

    /**
     * 获取该数据库关联的数据中心ID列表
     *
     * @param id 数据库ID
     * @return 数据中心ID列表
     */
    public static List<Long> getUsedDcIds(long id) {
        DynamicObjectCollection list = QueryServiceHelper.query("mc_datacenter_db_entity", "id,datacenterid",
                new QFilter[]{new QFilter("dbsource", "=", String.valueOf(id))});
        // rs.contains keeps each data center id once, in the order first seen, even when several
        // rows link the same data center.
        List<Long> rs = new ArrayList<>(list.size());
        for (DynamicObject data : list) {
            long dcId = data.getLong("datacenterid");
            if (!rs.contains(dcId)) {
                rs.add(dcId);
            }
        }
        return rs;
    }

    /**
     * 查询该库配置关联的环境
     *
     * @param id 库配置id
     * @return 环境列表
     */
    public static DynamicObjectCollection getUsedEnvList(long id) {
        return QueryServiceHelper.query("mc_environment_entity", "id,number,name", new QFilter[]{new QFilter("monitordb", "=", id)});
    }

    /**
     * 获取DBType
     *
     * @param id 库配置id
     * @return DBType
     */
    public static MCDBType getMCDBType(long id) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_dbconnection_entity", "dbtype",
                new QFilter[]{new QFilter("id", "=", id)});
        // A connection id that is not found is treated as MySQL rather than producing null.
        if (Objects.isNull(data)) {
            return MCDBType.MYSQL;
        }
        String type = data.getString("dbtype");
        return MCDBType.getByDbName(type);
    }

    public static DynamicObject[] getALL() {
        return BusinessDataServiceHelper.load("mc_dbconnection_entity", EntityUtils.getAllFieldStr(DbConnectionEntity.class), null);
    }

    public static List<DbConnection> getDBInfoByIds(List<Long> dbIds) {
        List<DbConnection> dbConnectionList = new ArrayList<>(100);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mc_dbconnection_entity", EntityUtils.getAllFieldStr(DbConnectionEntity.class),
                new QFilter[]{new QFilter("id", "in", dbIds)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Skips null array slots, so the result may hold fewer entries than dbIds; ids that
            // are not found are simply absent.
            if (dynamicObject != null) {
                dbConnectionList.add(converseDbConnection(dynamicObject));
            }
        }
        return dbConnectionList;
    }

    public static void saveDbConnection(DbConnection dbConnection) {
        DynamicObject dbConn = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        DynamicObjectCollection entryentity = dbConn.getDynamicObjectCollection("entryentity");
        dbConn.set("name", dbConnection.getName());
        dbConn.set("dbtype", dbConnection.getType());
        boolean isCluster = dbConnection.isCluster();
        // Address entries are built only when the type supports clustering and the cluster flag is
        // set. Otherwise the single ip and port below describe the connection.
        if (MCDBType.getByDbName(dbConnection.getType()).isSupportedCluster() && isCluster) {
            String urls = dbConnection.getUrls();
            // The urls string is expected to hold comma-separated host:port pairs, for example
            // "h1:3306,h2:3307", which gives two entries. A pair without a port makes hostPort[1]
            // throw, and a port that is not numeric makes parseInt throw, before anything is
            // saved.
            String[] urlList = urls.split(",");
            for (String url : urlList) {
                String[] hostPort = url.split(":");
                String ip = hostPort[0];
                int port = Integer.parseInt(hostPort[1]);
                DynamicObject address = entryentity.addNew();
                address.set("ips", ip);
                address.set("ports", port);
            }
            dbConn.set("entryentity", entryentity);
        }
        dbConn.set("ip", dbConnection.getIp());
        dbConn.set("port", dbConnection.getPort());
        dbConn.set("username", dbConnection.getUserName());
        dbConn.set("password", dbConnection.getPassword());
        // The number is a freshly generated 16-digit random string, not a value taken from the
        // input.
        dbConn.set("number", StringUtils.randomNumber(16));
        dbConn.set("instancename", dbConnection.getInstanceName());
        dbConn.set("iscluster", isCluster);
        dbConn.set("status", "C");
        dbConn.set("enable", "1");
        dbConn.set("createtime", new Date());
        dbConn.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dbConn});
    }

    private static DbConnection converseDbConnection(DynamicObject dynamicObject) {
        DbConnection dbConnection = new DbConnection();
        String ip = dynamicObject.getString("ip");
        int port = dynamicObject.getInt("port");
        dbConnection.setId(dynamicObject.getLong("id"));
        dbConnection.setIp(ip);
        dbConnection.setPort(port);
        dbConnection.setUserName(dynamicObject.getString("username"));
        dbConnection.setPassword(dynamicObject.getString("password"));
        dbConnection.setType(dynamicObject.getString("dbtype"));
        // The urls come from MCDBAddress.getUrls on the whole row, not from the ip and port fields
        // set above.
        dbConnection.setUrls(MCDBAddress.getUrls(dynamicObject));
        return dbConnection;
    }

    /**
     * Returns the ids of connections whose decoded password contains, ignoring case, any non-empty
     * entry of the dictionary. The break stops at the first matching entry, so each id is added at
     * most once.
     */
    public static List<Long> getWeakPsdDbIds() {
        DynamicObjectCollection dbs = QueryServiceHelper.query("mc_dbconnection_entity", "id,password",
                new QFilter[]{new QFilter("password", "is not null", null)});
        // No stored passwords means the dictionary is never loaded.
        if (dbs.isEmpty()) {
            return Collections.emptyList();
        }
        Set<String> dict = MCProperties.getWeakPsdDict();
        List<Long> ids = new ArrayList<>(dbs.size());
        for (DynamicObject db : dbs) {
            String psd = db.getString("password");
            psd = Encrypters.decode(psd);
            for (String dic : dict) {
                if (StringUtils.isEmpty(dic) || !psd.toLowerCase().contains(dic.toLowerCase())) {
                    continue;
                }
                ids.add(db.getLong("id"));
                break;
            }
        }
        return ids;
    }
}
