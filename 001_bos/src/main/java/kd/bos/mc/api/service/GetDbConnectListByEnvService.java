/*
 * Builds, for one cluster, a tree of tenants and the database connections and instances their data
 * centers use. The cluster number gives an environment id and a map from tenant id to tenant
 * number. getDcIds4ZK reads each tenant's data-center ids from ZooKeeper, and those ids select the
 * shard databases, optionally narrowed by routeKey. The distinct connection ids of those databases
 * select the connection records. The cluster's data centers decide which tenant each database
 * belongs to, and addDBMap turns each connection into a dbSources entry with its instances. Any
 * exception in the main body is logged and returned as an error result with its message.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.DbConnection;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;

/**
 * 通过集群查询与节点相关的所有数据库实例
 */
@McApiAuth(type = 5)
public class GetDbConnectListByEnvService extends McApiService {
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity",field = "number")
    public String envNumber;
    /**
     * Optional; passed to the database lookup and echoed unchanged in every tenant entry.
     */
    @McApiParam(notNull = false)
    public String routeKey;
    /**
     * Optional ZooKeeper path segment that replaces MC_ENV_CONFIG when keys are built; a trailing
     * slash is added if missing.
     */
    @McApiParam(notNull = false)
    public String mcEnvPath;

    private static final String MC_ENV_CONFIG = "/config/common/prop/";

    private static final Logger LOGGER = LoggerBuilder.gotLogger(GetDbConnectListByEnvService.class);
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }

        try {
            Map<String, Object>data = new HashMap<>(16) ;
            Long envId = EnvironmentService.getEnvironmentId(envNumber);
            data.put("envNumber",envNumber);
            data.put("envId",envId);
            //查询出对应的租户信息
            Map<Long, String> map = TenantService.getTenantNum(envId);
            if (map.isEmpty()) {
                return error("该集群未创建相关的租户");
            }
            // Data-center ids come from ZooKeeper, not from the database, so only data centers
            // listed there contribute databases.
            List<String> dcIds = getDcIds4ZK(map,envNumber,mcEnvPath);
            LOGGER.info("该集群下ZK可用的数据中心dcIds["+dcIds+"]");
            //数据中心
            List<DataCenter> dataCenters = DataCenterService.getEnableDCByClusterID(envId);
            LOGGER.info("dataCenters["+dataCenters+"]");
            // This check runs after ZooKeeper has been read; dataCenters is used later only to tie
            // databases to their tenants.
            if (dataCenters.isEmpty()) {
                return error("该集群下没有可用的数据中心");
            }

            // Null ids are dropped; a non-numeric id makes parseLong throw, and the catch below
            // turns that into an error result.
            List<Long> __dcIds = dcIds.stream().filter(Objects::nonNull).map(Long::parseLong).collect(Collectors.toList());
            //分库
            List<DataBase> dataBases = DataCenterService.getDataBasesByIds(__dcIds, routeKey);

            //数据库信息
            List<Long> dbIds = dataBases.stream().filter(Objects::nonNull).map(DataBase::getDbId).distinct().collect(Collectors.toList());
            List<DbConnection> dbConnections = DbConnectionService.getDBInfoByIds(dbIds);
            Map<Long, DbConnection> __dbMap = new LinkedHashMap<>(100);
            for (DbConnection dbConnection : dbConnections) {
                __dbMap.put(dbConnection.getId(), dbConnection);
            }


            //组装数据,获取需要的实例信息和连接信息
            //租户层
            List<Map<String, Object>> tenants = new LinkedList<>();
            for (Map.Entry<Long, String> entry : map.entrySet()) {
                Long tenantId = entry.getKey();
                Map<String, Object> tenantMap = new LinkedHashMap<>();
                tenantMap.put("tenantId", tenantId);
                tenantMap.put("tenantNum", entry.getValue());
                tenantMap.put("routeKey", routeKey);
                List<Map<String, Object>> dbSources = new LinkedList<>();
                // Holds each connection id once per tenant, so a connection shared by several
                // shards yields one dbSources entry; entries follow HashSet iteration order, not
                // database order.
                Set<Long> __dbIds = new HashSet<>();
                List<JSONObject> dbInstances = new LinkedList<>();
                //遍历该租户的数据中心，收集其分库实例
                for (DataCenter dataCenter : dataCenters) {
                    // A data center counts for this tenant only if it appears in dataCenters, and
                    // it contributes only databases that were loaded from the ZooKeeper ids.
                    if (tenantId.equals(dataCenter.getTenantId())) {
                        for (DataBase dataBase : dataBases) {
                            if (dataCenter.getCenterId().equals(dataBase.getDcId())) {
                                JSONObject json = new JSONObject();
                                JSONObject instanceJson = new JSONObject();
                                instanceJson.put("instance",dataBase.getDbinstance());
                                instanceJson.put("dbkey",dataBase.getIds());
                                // Each instance is wrapped under its connection id, e.g. {"7":
                                // {instance, dbkey}}, so that addDBMap can select the instances of
                                // connection 7 by that key.
                                json.put(String.valueOf(dataBase.getDbId()), instanceJson);
                                dbInstances.add(json);
                                __dbIds.add(dataBase.getDbId());
                            }
                        }
                    }
                }
                for (Long dbId : __dbIds) {
                    addDBMap(__dbMap, dbId, dbInstances, dbSources);
                }
                List<Map<String, Object>> __dbSources = new LinkedList<>(dbSources);
                tenantMap.put("dbSources", __dbSources);
                Map<String, Object> __tenantMap = new LinkedHashMap<>(tenantMap);
                tenants.add(__tenantMap);
            }
            data.put("tenants", tenants);

            return success(data);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }

    }


    /**
     * 通过集群编码和租户编码从ZK中读取可用的数据中心id
     *
     * @param map
     * @param clusterNum
     * @param mcEnvPath
     * @return
     * @throws Exception
     */
    private static List<String> getDcIds4ZK(Map<Long, String> map, String clusterNum,String mcEnvPath) throws Exception {
        // Collects the data-center ids listed in ZooKeeper for every tenant number in map, keeping
        // duplicates; an unknown cluster number fails with a NullPointerException naming it, which
        // the caller's catch reports.
        Long envId = EnvironmentService.getEnvironmentId(clusterNum);
        Objects.requireNonNull(envId, "环境中无此集群编码：" + clusterNum);

        DefaultZookeeperSender defaultZookeeperSender = new DefaultZookeeperSender(envId.longValue());

        List<String> list = new ArrayList<>(10);
        for (String value : map.values()) {
            String clusterUrl = String.format("mc.tenant.%s.data", value);
            list.add(clusterUrl);
        }
        List<String> dcIds = new ArrayList<>(100);
        for (String clusterUrl : list) {
            StringBuilder key = new StringBuilder();
            // Key example for tenant number T01 with no mcEnvPath: getZkRootPath() + getEnvNum() +
            // "/config/common/prop/" + "mc.tenant.T01.data".
            key.append(defaultZookeeperSender.getZkRootPath()).append(defaultZookeeperSender.getEnvNum());
            if(StringUtils.isNotEmpty(mcEnvPath)) {
                // appendIfMissing adds nothing once the slash is present, so reassigning the
                // parameter on each pass gives the same path every time.
                mcEnvPath = org.apache.commons.lang3.StringUtils.appendIfMissing(mcEnvPath, "/");
                key.append(mcEnvPath).append(clusterUrl);
            }else {
                key.append(MC_ENV_CONFIG).append(clusterUrl);
            }
            String zkData = StringUtils.getEmpty();
            try {
                zkData = defaultZookeeperSender.getData(key.toString());
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            if (StringUtils.isEmpty(zkData)) {
                continue;
            }
            JSONArray jsonArray = JSON.parseArray(zkData);
            if (jsonArray == null || jsonArray.isEmpty()) {
                continue;
            }
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Each array element must be an object; a missing datacenterid field adds null,
                // which the caller filters out.
                String dcId = jsonObject.getString("datacenterid");
                dcIds.add(dcId);
            }
        }
        return dcIds;


    }

    /**
     * Builds one dbSources entry from a copy of the connection in __dbMap plus the instances keyed
     * by dbId; exceptions from the copy propagate to the catch in doCustomService.
     */
    private static void addDBMap(Map<Long, DbConnection> __dbMap, Long dbId, List<JSONObject> dbInstances, List<Map<String, Object>> dbSources) throws Exception {
        Map<String, Object> dbMap = new LinkedHashMap<>(16);
        DbConnection dbConnection = new DbConnection();
        BeanUtils.copyProperties(dbConnection, __dbMap.get(dbId));
        dbMap.put("dbId", dbConnection.getId());
        dbMap.put("IP", dbConnection.getIp());
        dbMap.put("port", dbConnection.getPort());
        dbMap.put("user", dbConnection.getUserName());
        dbMap.put("pwd", dbConnection.getPassword());
        //key为dbId
        List<JSONObject> list = dbInstances.stream().filter(Objects::nonNull).map(n -> n.getJSONObject(dbId.toString())).filter(Objects::nonNull).collect(Collectors.toList());
        // The list keeps only instance objects whose key equals this dbId; the others give null
        // from getJSONObject and are filtered out.
        dbMap.put("dbInstances", list);
        dbMap.put("type",dbConnection.getType());
        dbSources.add(dbMap);
    }



}
