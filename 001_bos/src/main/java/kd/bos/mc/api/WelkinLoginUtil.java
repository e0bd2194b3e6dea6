/*
 * Reads management-center records for environments, tenants and data centers and turns them into
 * fastjson arrays and maps. Tenant lists go through getTenantList, which adds each tenant's
 * first-version records from getFirstVersion. Data-center lists go through fetchDataCenterInfo,
 * which calls fetchYzjInfo, fetchDbInstanceInfo, fetchESLogInfo and fetchESClusterInfo to build
 * one object per data center. fetchDbInstanceInfo resolves connections, db keys and routes from
 * DeployCacheManager's cached collections and applies the blue/green rule for meta databases.
 * Missing environments, tenants or usable data centers are reported as KDException with codes 626,
 * 617 or 612.
 */
package kd.bos.mc.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.entity.DatacenterEntity;
import kd.bos.mc.mode.Yzj;
import kd.bos.mc.service.ArchiveKeyService;
import kd.bos.mc.service.DbSourceService;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Every member is static and the class keeps no state besides the logger, so the methods can be
 * called in any order.
 */
public class WelkinLoginUtil {
    private static final Logger LOGGER = LoggerBuilder.gotLogger(WelkinLoginUtil.class);

    /**
     * Looks up the environment by its number and returns the tenant list of that environment, or
     * of its blue partner when it is a green cluster.
     */
    public static JSONArray getTenantListByEnvrionmentNumber(String clusterName) {
        DynamicObject environment = BusinessDataServiceHelper.loadSingle("mc_environment_entity",
                "id,isgreencluster", new QFilter[] {new QFilter("number", "=", clusterName)});
        // An unknown cluster number is an error (code 626), not an empty list.
        if (environment == null) {
            ErrorCode error = new ErrorCode(String.valueOf(626), "管理中心中不包含该环境(clusterName=" + clusterName + ")");
            throw new KDException(error);
        }
        boolean isGreenCluster = environment.getBoolean("isgreencluster");
        long envId = environment.getLong("id");
        // Tenants stay registered under the blue cluster, so a green cluster reports the blue
        // cluster's tenants. If BGUtils returns 0 (no blue partner), the result is null rather
        // than an empty array, and callers must handle that.
        if (isGreenCluster) {
            long blueClusterId = BGUtils.getBlueClusterId(envId);
            if (blueClusterId != 0) {
                return WelkinLoginUtil.getTenantList(blueClusterId);
            }
            return null;
        }
        return getTenantList(envId);
    }

    /**
     * 获取租户下所有可用的数据中心
     *
     * @param tenantNumber 租户编号
     * @return JSONArray
     */
    public static JSONArray getAllDataCenter(String tenantNumber) {
        return getAllDataCenter(tenantNumber, null);
    }

    /**
     * Resolves the tenant, loads only its enabled data centers and converts each one. clusterName
     * is passed down to the blue/green check in fetchDbInstanceInfo.
     */
    public static JSONArray getAllDataCenter(String tenantNumber, String clusterName) {
        DynamicObject tenant = TenantService.loadSingle(tenantNumber, "id");
        if (tenant == null) {
            ErrorCode error = new ErrorCode(String.valueOf(617),
                    "找不到租户：" + tenantNumber);
            throw new KDException(error);
        }
        Long tenantid = tenant.getLong("id");
        // The enable flag is matched as either "1" or Boolean.TRUE, so records stored in either
        // form count as enabled.
        DynamicObject[] dcs = BusinessDataServiceHelper.load("mc_datacenter_entity", EntityUtils.getAllFieldStr(DatacenterEntity.class),
                new QFilter[] {new QFilter("tenantid", "=", tenantid)
                        .and(new QFilter("enable", "=", "1").
                                or(new QFilter("enable", "=", Boolean.TRUE)))});

        // Code 612 is raised twice: here when no enabled data center exists, and below when every
        // data center was dropped by fetchDataCenterInfo, for example because it has no usable
        // database instance.
        if (ArrayUtils.isEmpty(dcs)) {
            ErrorCode error = new ErrorCode(String.valueOf(612),
                    "租户" + tenantNumber + "下，没有可用的数据中心");
            throw new KDException(error);
        }

        JSONArray dataCenterArray = new JSONArray();
        for (DynamicObject dataCenter : dcs) {
            JSONObject dc = fetchDataCenterInfo(dataCenter, clusterName);
            if (dc != null) {
                dataCenterArray.add(dc);
            }
        }
        if (dataCenterArray.isEmpty()) {
            ErrorCode error = new ErrorCode(String.valueOf(612),
                    "租户" + tenantNumber + "下，没有可用的数据中心");
            throw new KDException(error);
        }
        return dataCenterArray;
    }

    /**
     * 处理数据中心成 JSONObject
     * 静态
     *
     * @param dataCenter DynamicObject
     * @return JSONObject
     */
    public static JSONObject fetchDataCenterInfo(DynamicObject dataCenter) {
        return fetchDataCenterInfo(dataCenter, null);
    }

    /**
     * Flattens one data-center record into the JSON sent to callers. It returns null when the
     * record is null or when it yields no database instance, and callers skip null entries. Login
     * types, Yzj company data, database instances, archive sources and es log settings are
     * gathered into one object.
     */
    public static JSONObject fetchDataCenterInfo(DynamicObject dataCenter, String clusterName) {
        if (dataCenter == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        // 登录类型,非数组格式时按逗号拆分并转换为数字数组,忽略非数字项
        String loginType = dataCenter.getString("logintype");
        if (StringUtils.isEmpty(loginType)) {
            loginType = "[]";
        } else if (!loginType.startsWith("[") || !loginType.endsWith("]")) {
            HashSet<String> type_set = new HashSet<>();
            String[] types = loginType.split(",");
            for (String type : types) {
                if (StringUtils.isEmpty(type)) {
                    continue;
                }
                try {
                    Integer.valueOf(type);
                    type_set.add(type);
                } catch (Exception e) {
                    LOGGER.error(String.format(
                            "忽略无法识别的loginType类型," + "loginType必须是数字." + "(loginType=%s)", type));
                }
            }
            if (type_set.size() == 0) {
                loginType = "[]";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append('[');
                for (String type : type_set) {
                    sb.append(type).append(',');
                }
                loginType = sb.toString();
                // Every kept type is followed by a comma, so the last character is swapped for the
                // closing bracket, turning "[3,1," into "[3,1]".
                loginType = loginType.substring(0, loginType.length() - 1) + "]";
            }
        }
        long dataCenterID = dataCenter.getLong("id");
        result.put("version", dataCenter.getString("version"));
        String isDefault = dataCenter.getString("isdefault");
        // Only the exact strings "1" and "true" count as default, so "TRUE" or "yes" yields false.
        result.put("isdefault", !StringUtils.isEmpty(isDefault) && (isDefault.equals("1") || isDefault.equals("true")) ? Boolean.TRUE : Boolean.FALSE);
        // A null field becomes false, and any value other than "1" is also false.
        result.put("dbreadonly", Optional.ofNullable(dataCenter.getString("dbreadonly"))
                .map(value -> value.equals("1")).orElse(Boolean.FALSE));
        result.put("isdtsenable", Optional.ofNullable(dataCenter.getString("isdtsenable"))
                .map(value -> value.equals("1")).orElse(Boolean.FALSE));
        result.put("datacenternumber", dataCenter.getString("number"));
        result.put("datacentername", dataCenter.getString("name"));
        result.put("datacenterid", String.valueOf(dataCenterID));
        result.put("usersourcetype", loginType);
        result.put("ssoplugin", dataCenter.getString("ssoplugin"));
        result.put("secret", "SECRET_PLACEHOLDER");
        result.put("dcDomain", dataCenter.getString("dcdomain"));
        result.put("islmbcsencode", "false");
        result.put("expiration", "30");

        // When no Yzj company record exists for the data center, the five Yzj keys are still
        // written as empty strings, so consumers always find them.
        Yzj yzj = fetchYzjInfo(dataCenterID);
        if (yzj != null) {
            result.put("eid", yzj.getEid());
            result.put("keyfile", yzj.getKeyfile());
            result.put("yzjorgno", yzj.getYzjorgno());
            result.put("yzjurl", yzj.getYzjurl());
            result.put("yzjweb", yzj.getYzjweb());
        } else {
            result.put("eid", "");
            result.put("keyfile", "");
            result.put("yzjorgno", "");
            result.put("yzjurl", "");
            result.put("yzjweb", "");
        }
        // A data center without at least one usable database instance is dropped here. The archive
        // and es sections below are not built for it.
        JSONArray dbInstance = fetchDbInstanceInfo(dataCenterID, clusterName);
        if (dbInstance == null || dbInstance.size() <= 0) {
            return null;
        }
        result.put("instancelist", dbInstance);

        //传递归档数据源信息
        JSONArray archiveInfoList = new JSONArray();
        // Each archive key yields one entry per route key of its db key. If the db key has no
        // route keys, its own number is used, so an archive always yields at least one entry.
        List<String> archiveKeys = DbSourceService.getArchiveKeys(dataCenterID);
        for (String archiveKey : archiveKeys) {
            DynamicObject archive = ArchiveKeyService.get(archiveKey, dataCenterID);
            // Archive keys that ArchiveKeyService cannot resolve for this data center are skipped
            // silently.
            if (Objects.isNull(archive)) {
                continue;
            }
            DynamicObject dbKey = archive.getDynamicObject("routekey");
            String dbKeyNumber = dbKey.getString("number");
            long dbKeyId = dbKey.getLong("id");
            List<String> routeKeys = ArchiveKeyService.getRouteKeys(dbKeyId);
            if (routeKeys.isEmpty()) {
                routeKeys.add(dbKeyNumber);
            }
            for (String routeKey : routeKeys) {
                JSONObject archiveInfo = new JSONObject();
                archiveInfo.put("key", archive.get("number"));
                archiveInfo.put("name", ((OrmLocaleValue) archive.get("name")).getLocaleValue());
                archiveInfo.put("desc", archive.get("description"));
                archiveInfo.put("mainKey", routeKey);
                archiveInfoList.add(archiveInfo);
            }
        }
        result.put("archiveInfo", archiveInfoList);
        // 获取es 搜索日志信息
        JSONArray esLogInfo = fetchESLogInfo(dataCenter.getString("eslogids"));
        Map<String, Object> esCluster = fetchESClusterInfo(dataCenter.getString("escluster"));
        result.put("esloginfo", esLogInfo);
        result.put("esCluster", esCluster);
        result.put("isEslogEnable", dataCenter.getBoolean("iseslogenable"));

        // es归档日志
        String esLogArchiveInfo = dataCenter.getString("eslogarchiveinfo");
        // When the stored archive JSON cannot be parsed, an empty object is still wrapped in a
        // one-element array. The key esArchiveCluster is set whenever the field is non-empty.
        if (StringUtils.isNotEmpty(esLogArchiveInfo)) {
            JSONObject json;
            try {
                json = JSONObject.parseObject(esLogArchiveInfo);
            } catch (Exception e) {
                json = new JSONObject();
            }
            // The stored esCluster id is replaced by the full cluster map from fetchESClusterInfo,
            // so the output carries names, credentials and urls instead of the id.
            Object esClusterId = json.get("esCluster");
            if (Objects.nonNull(esClusterId)) {
                json.put("esCluster", fetchESClusterInfo(String.valueOf(esClusterId)));
            }
            JSONArray rs = new JSONArray();
            rs.add(json);
            result.put("esArchiveCluster", rs);
        }

        return result;
    }

    /**
     * 返回 es 日志集群对象
     *
     * @param esLogIds esLog id
     * @return
     */
    public static JSONArray fetchESLogInfo(String esLogIds) {
        JSONArray res = new JSONArray();
        if (StringUtils.isEmpty(esLogIds)) {
            return res;
        }
        String queryField = "number,name,host,port,username,password,schema,indextep,createstrategy";

        // Ids are passed as the raw split strings. Ids that match no record simply produce no
        // entry.
        DynamicObjectCollection doc = QueryServiceHelper.query("mc_eslog_entity", queryField,
                new QFilter[] {new QFilter("id", "in", esLogIds.split(","))});
        if(CollectionUtils.isEmpty(doc)){
            return res;
        }
        for (DynamicObject obj : doc) {
            // Field names are renamed for the consumer: username becomes userName, password
            // becomes passwd, and so on. name and number are queried but not copied.
            Map<String, String> tmp = new HashMap<>();
            tmp.put("host", obj.getString("host"));
            tmp.put("port", obj.getString("port"));
            tmp.put("userName", obj.getString("username"));
            tmp.put("passwd", obj.getString("password"));
            tmp.put("schema", obj.getString("schema"));
            tmp.put("indexTep", obj.getString("indextep"));
            tmp.put("createStrategy", obj.getString("createstrategy"));
            res.add(tmp);
        }
        return res;
    }

    /**
     * 获取Es集群信息
     * @param esCluster
     * @return
     */
    public static Map<String, Object> fetchESClusterInfo(String esCluster){
        Map<String, Object> esClusterInfo = new HashMap<>(5);
        if(StringUtils.isEmpty(esCluster)){
            return esClusterInfo;
        }
        String queryField = "number,name,urls,username,password";

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mc_eslog_entity", queryField,
                new QFilter[] {new QFilter("id", "=", Long.parseLong(esCluster))});
        if(Objects.isNull(dynamicObject)){
            return esClusterInfo;
        }
        String[] urls = dynamicObject.getString("urls").split(",");
        JSONArray urlList = new JSONArray();
        try {
            for (String url : urls) {
                Map<String, Object> urlMap = new HashMap<>(3);
                URL _url = new URL(url);
                if(_url.getPort() > 65535 || _url.getPort() < 0){
                    throw new MalformedURLException();
                }
                urlMap.put("schema", _url.getProtocol());
                urlMap.put("port", _url.getPort());
                urlMap.put("ip", _url.getHost());
                urlList.add(urlMap);
            }
        }catch (MalformedURLException e){
            LOGGER.error("存在格式不正确的地址");
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        esClusterInfo.put("name", dynamicObject.getString("name"));
        esClusterInfo.put("number", dynamicObject.getString("number"));
        esClusterInfo.put("username", dynamicObject.getString("username"));
        esClusterInfo.put("passwd", dynamicObject.getString("password"));
        esClusterInfo.put("urls", urlList);
        return esClusterInfo;
    }

    /**
     * Builds one JSON entry per route key of every usable database instance in the data center. It
     * returns null when the id is null or no instance rows exist, and an empty array when every
     * row is skipped.
     */
    public static JSONArray fetchDbInstanceInfo(Long dataCenterId, String clusterName) {
        if (dataCenterId == null) {
            return null;
        }

        // 获取底库连接
        String dbInstance_selectProperties = "dbinstance," +"db_split,"+ "readonly," + "loadfactor,"
                + "defaultproperties," + "dbsource," + "dbid," + "bluegreen," + "archivedb";
        DynamicObjectCollection instances = QueryServiceHelper.query("mc_datacenter_db_entity", dbInstance_selectProperties,
                new QFilter[] {new QFilter("datacenterid", "=", dataCenterId)});
        if (instances == null || instances.isEmpty()) {
            return null;
        }
        // dbKey对照
        DynamicObjectCollection data = DeployCacheManager.getAllDbKey();
        // Collectors.toMap throws IllegalStateException if the cached db keys contain the same id
        // twice. The map turns db-key numbers back into ids further down.
        Map<Long, String> allDbKeys = data.stream()
                .collect(Collectors.toMap(object -> object.getLong("id"),
                        object -> object.getString("number")));
        long clusterId = BGUtils.getClusterId(clusterName);
        // isCurrentGreen decides which of the two meta-database rows is served. Only dbids
        // containing "sys.meta" are filtered: a green cluster keeps rows flagged bluegreen, a blue
        // one keeps unflagged rows, and all other instances pass.
        boolean isCurrentGreen = BGUtils.isCurrentGreen(clusterId);
        JSONArray result = new JSONArray();
        DynamicObjectCollection allRoute = DeployCacheManager.getAllRoute();
        for (DynamicObject instance : instances) {
            // 做蓝绿判断
            if(instance.getString("dbid").contains("sys.meta")){
                boolean isMetaB = instance.getBoolean("bluegreen");
                if(isCurrentGreen && !isMetaB){
                    continue;
                } else if (!isCurrentGreen && isMetaB) {
                    continue;
                }
            }

            String dbSplit = instance.getString("db_split");
            List<Long> dbKeyIds = CommonUtils.getIds(dbSplit);
            // db_split holds db-key ids, which are turned into their numbers joined by commas. For
            // example ids 10 and 11 with numbers "sys" and "log" give "sys,log".
            String dbKeyNumbers = data.stream().filter(object -> dbKeyIds.contains(object.getLong("id")))
                    .map(keyObj -> keyObj.getString("number"))
                    .collect(Collectors.joining(","));

            // 准备信息
            String dbInstance = instance.getString("dbinstance");
            Object readOnlyObj = instance.get("readonly");
            // readonly may arrive as a Boolean or a String, so it is compared through toString.
            // Null and any text other than "true" (ignoring case) mean writable.
            boolean readOnly = !Objects.isNull(readOnlyObj) && Boolean.parseBoolean(readOnlyObj.toString());
            boolean archiveDb = instance.getBoolean("archivedb");
            long dbSource = instance.getLong("dbsource");
            int loadfactor = instance.getInt("loadfactor");
            String defaultproperties = instance.getString("defaultproperties");
            // Rows without an instance name or a db source (id 0) cannot be connected to and are
            // skipped.
            if (StringUtils.isEmpty(dbInstance) || dbSource == 0) {
                continue;
            }
            String[] dbKeyArray = dbKeyNumbers.split(",");
            Set<String> dbKeyNumSet = new HashSet<>();
            Set<Long> dbKeyIdsSet = new HashSet<>();
            for (String dbKey : dbKeyArray) {
                if (!StringUtils.isEmpty(dbKey)) {
                    dbKeyNumSet.add(dbKey.trim());
                    // Each number is mapped back to an id through allDbKeys. If two keys share a
                    // number, whichever entry the map yields first wins.
                    Map.Entry<Long, String> entry = allDbKeys.entrySet().stream()
                            .filter(e -> dbKey.equals(e.getValue())).findFirst().orElse(null);
                    if (Objects.nonNull(entry)) {
                        Long key = entry.getKey();
                        if (Objects.nonNull(key)) {
                            dbKeyIdsSet.add(key);
                        }
                    }
                }
            }
            // Route records of those db keys add their comma-separated route keys to the same set.
            // For example db key "sys" with route "a,b" gives {"sys","a","b"}, so three entries
            // are emitted for this instance.
            List<DynamicObject> routeKeys = allRoute.stream().filter(r -> dbKeyIdsSet.contains(r.getLong("dbkey")))
                    .collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(routeKeys)){
                for(DynamicObject d : routeKeys){
                    String route = d.getString("routekey");
                    if(StringUtils.isEmpty(route)){
                        continue;
                    }
                    String[] temp = route.split(",");
                    for(String t : temp){
                        if(!StringUtils.isEmpty(t)){
                            dbKeyNumSet.add(t.trim());
                        }
                    }
                }
            }

            //获取连接信息
            DynamicObject dbConnection = fetchDbConnectionInfo(dbSource);
            // Instances whose db source is missing from the connection cache, or whose connection
            // has no db type, are skipped and produce no entries.
            if (dbConnection == null) {
                continue;
            }
            String type = dbConnection.getString("dbtype");
            if (StringUtils.isEmpty(type)) {
                continue;
            }
            MCDBType mcdbType = MCDBType.getByDbName(type);
            int dbType = mcdbType.getDbType();

            // 归档库只以自身dbid作为路由
            if(archiveDb){
                dbKeyNumSet.clear();
                dbKeyNumSet.add(instance.getString("dbid"));
            }
            for (String routeKey : dbKeyNumSet) {
                JSONObject instanceInfo = new JSONObject();
                instanceInfo.put("dbinsatnce", dbInstance);

                // For Oracle and shared Postgres the connection's instance name replaces
                // dbinstance. Shared Postgres moves the row's dbinstance into dbschema instead.
                if(MCDBType.ORACLE == mcdbType){
                    instanceInfo.put("dbinsatnce", dbConnection.getString("instancename"));
                }
                if(MCDBType.POSTGRES_SHARED == mcdbType){
                    instanceInfo.put("dbinsatnce", dbConnection.getString("instancename"));
                    instanceInfo.put("dbschema", dbInstance);
                }
                instanceInfo.put("routekey", routeKey);
                instanceInfo.put("readonly", readOnly ? "1" : "0");
                instanceInfo.put("loadfactor", loadfactor);
                instanceInfo.put("defaultproperties", defaultproperties);
                // 获取连接信息
                instanceInfo.put("dbtype", dbType);
                instanceInfo.put("dbip", dbConnection.getString("ip"));
                instanceInfo.put("dbport", String.valueOf(dbConnection.getInt("port")));
                boolean isCluster = dbConnection.getBoolean("iscluster");
                // isCluster is true only when the db type supports clustering and the connection
                // is flagged as a cluster.
                instanceInfo.put("isCluster", mcdbType.isSupportedCluster() && isCluster);
                instanceInfo.put("dburl", MCDBAddress.getUrls(dbConnection));
                instanceInfo.put("dbuser", dbConnection.getString("username"));
                instanceInfo.put("dbpassword", dbConnection.getString("password"));
                result.add(instanceInfo);
            }
        }

        return result;
    }

    /**
     * Returns the first Yzj company record found for the data center, or null when the id is null
     * or no record exists.
     */
    public static Yzj fetchYzjInfo(Long datacenterId) {
        if (datacenterId == null) {
            return null;
        }
        String yzj_selectProperties = "eid,keyfile,yzjorgno,yzjurl,yzjweb";
        DynamicObject yzj = BusinessDataServiceHelper.loadSingle("mc_yzjcompany_entity", yzj_selectProperties,
                new QFilter[] {new QFilter("datacenterid", "=", datacenterId)});
        if (yzj == null) {
            return null;
        }
        return new Yzj(datacenterId, yzj.getString("eid"), yzj.getString("keyfile"), yzj.getString("yzjorgno"),
                yzj.getString("yzjurl"), yzj.getString("yzjweb"));
    }

    /**
     * Scans the cached connection array for the given id and returns null when none matches. This
     * is a linear search on every call.
     */
    public static DynamicObject fetchDbConnectionInfo(long sourceId) {
        DynamicObject[] dbConnections = DeployCacheManager.getAllDbConnection();
        Optional<DynamicObject> first = Arrays.stream(dbConnections).filter(o -> sourceId == o.getLong("id")).findFirst();
        return first.orElse(null);
    }

    // 查询所有环境信息,方便管理中心查询
    public static JSONArray getEnvironmentList() throws KDException {
        // An empty filter array loads every environment. Credentials of the appstore and static
        // resource machines are included in the output.
        DynamicObject[] mc_environment_entities = BusinessDataServiceHelper.load("mc_environment_entity",
                "ID,NUMBER,NAME,ZKURL,ZKROOTPATH,SERVICEURL,ISUSEKDCLOUD,APPSTOREMACHINE,PATH,URL,XCONSOLEUKEY,XAPICLIENTID,XAPICLIENTSECRET,REGION,PID,CNAME,STATIC_RS_MACHINE,STATIC_RS_PATH",
                new QFilter[] {});
        JSONArray data = new JSONArray();

        // The null check runs after load returns. An empty array passes this check and yields an
        // empty list.
        if (mc_environment_entities == null) {
            ErrorCode error = new ErrorCode(String.valueOf(626), "管理中心中不存在cluster");
            throw new KDException(error);
        }

        for (DynamicObject mc_environment_entity : mc_environment_entities) {
            JSONObject tmp = new JSONObject();
            tmp.put("id", mc_environment_entity.getString("id"));
            tmp.put("number", mc_environment_entity.getString("number"));
            tmp.put("name", mc_environment_entity.getString("name"));
            tmp.put("zkurl", mc_environment_entity.getString("zkurl"));
            tmp.put("zkrootpath", mc_environment_entity.getString("zkrootpath"));
            tmp.put("serviceurl", mc_environment_entity.getString("serviceurl"));
            tmp.put("isusekdcloud", mc_environment_entity.getBoolean("isusekdcloud"));

            DynamicObject appstore_machine_info = mc_environment_entity.getDynamicObject("appstoremachine");
            if (appstore_machine_info != null) {
                // Machine fields are flattened into dotted keys, for example appstoremachine.ip,
                // and are left out entirely when no machine is linked.
                tmp.put("appstoremachine.ip", appstore_machine_info.getString("ip"));
                tmp.put("appstoremachine.port", appstore_machine_info.getInt("port"));
                tmp.put("appstoremachine.loginuser", appstore_machine_info.getString("loginuser"));
                tmp.put("appstoremachine.loginpassword", appstore_machine_info.getString("loginpassword"));
            }

            tmp.put("path", mc_environment_entity.getString("path"));
            tmp.put("url", mc_environment_entity.getString("url"));
            tmp.put("xconsoleukey", mc_environment_entity.getString("xconsoleukey"));
            tmp.put("xapiclientid", mc_environment_entity.getString("xapiclientid"));
            tmp.put("xapiclientsecret", mc_environment_entity.getString("xapiclientsecret"));
            tmp.put("region", mc_environment_entity.getString("region"));
            tmp.put("pid", mc_environment_entity.getString("pid"));
            tmp.put("cname", mc_environment_entity.getString("cname"));

            DynamicObject static_rs_machine_info = mc_environment_entity.getDynamicObject("static_rs_machine");
            if (static_rs_machine_info != null) {
                tmp.put("static_rs_machine.ip", static_rs_machine_info.getString("ip"));
                tmp.put("static_rs_machine.port", static_rs_machine_info.getInt("port"));
                tmp.put("static_rs_machine.loginuser", static_rs_machine_info.getString("loginuser"));
                tmp.put("static_rs_machine.loginpassword", static_rs_machine_info.getString("loginpassword"));
            }
            tmp.put("static_rs_path", mc_environment_entity.getString("static_rs_path"));
            data.add(tmp);
        }

        return data;
    }

    /**
     * Unlike getTenantListByEnvrionmentNumber, this does no blue/green substitution and nests each
     * tenant's data centers via getAllDataCenterInfo. An unknown cluster number still raises code
     * 626.
     */
    public static JSONArray getDetailTenantList(String clusterName) {
        DynamicObject environment = BusinessDataServiceHelper.loadSingle("mc_environment_entity",
                "id", new QFilter[]{
                        new QFilter("number", "=", clusterName)});
        if (environment == null) {
            ErrorCode error = new ErrorCode(String.valueOf(626),
                    "管理中心中不包含该环境(clusterName=" + clusterName + ")");
            throw new KDException(error);
        }
        long envId = environment.getLong("id");
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants",
                String.join(",", "name", "billno",
                        "id", "domainname",
                        "timezone", "language"),
                new QFilter[] {new QFilter("cluster", "=", envId)});
        JSONArray data = new JSONArray();
        if (tenants == null) {
            return data;
        }
        for (DynamicObject tenant : tenants) {
            JSONObject t = new JSONObject();
            t.put("tenantid", tenant.getString("id"));
            t.put("tenantname", tenant.getString("name"));
            t.put("tenantnumber", tenant.getString("billno"));
            t.put("domainname", tenant.getString("domainname"));
            t.put("timezone", tenant.getString("timezone"));
            t.put("language", tenant.getString("language"));
            // Tenants without a billno get no datacenters key, because the data-center lookup is
            // keyed by billno.
            if (tenant.getString("billno") != null) {
                JSONArray allDataCenter = getAllDataCenterInfo(tenant.getString("billno"));
                t.put("datacenters", allDataCenter);
            }
            data.add(t);
        }
        return data;
    }

    /**
     * Loads all data centers of the tenant with no enable filter and no cluster name. It returns
     * an empty array instead of raising 612 when none are usable.
     */
    public static JSONArray getAllDataCenterInfo(String tenantNumber) throws KDException {
        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants",
                "id",
                new QFilter[] {new QFilter("billno", "=", tenantNumber)});

        if (tenant == null) {
            ErrorCode error = new ErrorCode(String.valueOf(617),
                    "找不到租户：" + tenantNumber);
            throw new KDException(error);
        }

        Long tenantid = tenant.getLong("id");
        DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity",
                EntityUtils.getAllFieldStr(DatacenterEntity.class),
                new QFilter[] {new QFilter("tenantid", "=", tenantid)});
        JSONArray dataCenterArray = new JSONArray();
        for (DynamicObject dataCenter : dcs) {
            JSONObject dc = fetchDataCenterInfo(dataCenter);
            if (dc == null) {
                continue;
            }
            dataCenterArray.add(dc);
        }
        return dataCenterArray;
    }

    /**
     * Lists the tenants registered to the cluster id with basic fields, an encoded product
     * instance code and first-version records.
     */
    private static JSONArray getTenantList(long clusterId) {
        String selectProp = String.join(",", "id", "name", "billno",
                "signature", "prodinstcode", "joinimprovement", "createtime");
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants",
                selectProp, new QFilter[] {new QFilter("cluster", "=", clusterId)});
        JSONArray data = new JSONArray();
        if (tenants == null) {
            return data;
        }
        // First versions are fetched in one query for all tenants instead of one query per tenant.
        List<Long> tenantIds = Arrays.stream(tenants).map(x -> x.getLong("id")).collect(Collectors.toList());
        Map<Long, JSONArray> firstVersions = getFirstVersion(tenantIds);
        for (DynamicObject tenant : tenants) {
            JSONObject t = new JSONObject();
            long tenantId = tenant.getLong("id");
            t.put("tenantid", tenantId);
            t.put("tenantname", tenant.getString("name"));
            t.put("tenantnumber", tenant.getString("billno"));
            t.put("createtime", tenant.getDate("createtime"));
            // prodinstcode is preferred; when it is empty, product codes are derived from the
            // tenant's signature through LicenseService.
            String instanceNumber = tenant.getString("prodinstcode");
            if(StringUtils.isEmpty(instanceNumber)){
                instanceNumber = LicenseService.getProductCodes(tenant.getString("signature"));
            }
            if (StringUtils.isEmpty(instanceNumber)) {
                instanceNumber = StringUtils.getEmpty();
            } else {
                // Non-empty codes are Base64-encoded using the platform default charset, so
                // non-ASCII codes depend on the JVM's encoding.
                instanceNumber = Base64.getEncoder().encodeToString(instanceNumber.getBytes(Charset.defaultCharset()));
            }
            t.put("instancenumber", instanceNumber);
            t.put("joinimprovement", String.valueOf(tenant.getBoolean("joinimprovement")));
            // Tenants with no first-version record get a null firstversion.
            t.put("firstversion", firstVersions.get(tenantId));
            data.add(t);
        }
        return data;
    }

    /**
     * Groups first-upgrade records of product "cosmic_bos" by tenant id. Each entry holds the
     * product number, the version and the update time as epoch milliseconds.
     */
    private static Map<Long, JSONArray> getFirstVersion(List<Long> tenantIds) {
        Map<Long, JSONArray> info = new HashMap<>(tenantIds.size());
        QFilter filter = new QFilter("tenant.id", "in", tenantIds);
        filter.and("productnumber", "=", "cosmic_bos");
        String selectFields = "tenant.id, productnumber, productname, version, updatetime";
        // try-with-resources closes the DataSet, including on the early return for an empty
        // result.
        try (DataSet data = QueryServiceHelper.queryDataSet("Record", "mc_upgrade_first_record", selectFields,
            filter.toArray(), null)) {
            if (data == null || data.isEmpty()) {
                return new HashMap<>(0);
            }

            for (Row datum : data) {
                JSONObject item = new JSONObject();
                item.put("productnumber", datum.getString("productnumber"));
                item.put("version", datum.getString("version"));
                item.put("updatetime", datum.getDate("updatetime").getTime());
                long tenantId = datum.getLong("tenant.id");
                // Tenants with several records collect them in one array. The put also stores the
                // newly created array for a tenant seen for the first time.
                JSONArray value = info.get(tenantId);
                if (value == null) {
                    value = new JSONArray();
                }
                value.add(item);
                info.put(tenantId, value);
            }
        }
        return info;
    }
}
