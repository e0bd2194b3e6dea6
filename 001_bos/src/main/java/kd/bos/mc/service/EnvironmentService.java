/*
 * Reads cluster records from the environment entity and its related version, tenant, data-center
 * and upgrade-option tables, and returns them to callers as Environment objects, maps, sets or
 * single values. Most methods are independent static lookups keyed by cluster id or number, done
 * through the ORM query helpers or through direct SQL on the base route. getEnvironment builds the
 * fullest view: it loads the columns from getEnvQueryColumns, resolves ZooKeeper settings from a
 * linked record or from inline fields, attaches machines and monitor settings, and then calls
 * addVersionData. getEnableDcIds builds on getEnableDC, the advance-config readers share
 * loadClusterAdvanceCfg, and the queue and parallel-size settings share getUpgradeOption with its
 * fallback to a default option row.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mc.common.constant.UpgradeFlowConst;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.monitor.Monitor;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;

public class EnvironmentService {

	/**
	 * Static-only holder; the private constructor prevents instantiation.
	 */
	private EnvironmentService(){}

	/**
	 * Returned by getEnvType when the cluster is missing or has an empty envtype.
	 */
	private static final String DEFAULT_ENV_TYPE = "test";

	/**
	 * Queue size that getMaxQ returns when CommonUtils.isMCEnv holds or when no max_q option is
	 * stored.
	 */
	private static final int DEFAULT_MAX_QUEUE = 3;

	/**
	 *
	 * @description 获取集群信息
	 * @return Environment
	 *
	 * @param id 集群id
	 */
	public static Environment getEnvironment(long id){
	    // Stays null when no record matches the id, so callers must null-check the result.
	    Environment environment = null;
        // Uses the same column list as getEnv4Num, and the rest of this method reads its fields
        // from that selection.
        DynamicObject env = BusinessDataServiceHelper.loadSingle(
                "mc_environment_entity",
                getEnvQueryColumns(),
                new QFilter[]{new QFilter("id", "=", id)});
        if(Objects.nonNull(env)){
            boolean isBGCluster = env.getBoolean("bgcluster");
            String number = env.getString("number");
            String name = env.getString("name");
            String serviceUrl = env.getString("serviceurl");
            DynamicObject appStoreMachine = env.getDynamicObject("appstoremachine");
            String appStorePath = env.getString("path");
            String appStoreUrl = env.getString("url");
            DynamicObject staticRSMachine = env.getDynamicObject("static_rs_machine");
            String staticRSPath = env.getString("static_rs_path");
            if (isBGCluster) {
                DynamicObject greenCluster = env.getDynamicObject("greencluster");
                if (greenCluster != null){
                    number = env.getString("number");
                    name = env.getString("name");
                    serviceUrl = env.getString("serviceurl");
                    appStoreMachine = env.getDynamicObject("appstoremachine");
                    appStorePath = env.getString("path");
                    appStoreUrl = env.getString("url");
                    staticRSMachine = env.getDynamicObject("static_rs_machine");
                    staticRSPath = env.getString("static_rs_path");
                }
            }
            // A linked zookeeper record takes precedence; the inline zkurl and zkrootpath fields
            // are used only when no record is linked.
            DynamicObject zk = env.getDynamicObject("zookeeper");
            String zkUrl, zkRootPath;
            if (Objects.isNull(zk)){
                zkUrl = env.getString("zkurl");
                zkRootPath = env.getString("zkrootpath");
            }else {
                zkUrl = zk.getString("url");
                zkRootPath = zk.getString("rootpath");
            }
            // The version passed here may be blank or the literal text "null"; it is normalized
            // below, after construction.
            environment = new Environment(env.getLong("id"),
                    number,
                    name,
                    env.getString("version"),
                    zkUrl, zkRootPath,
                    serviceUrl,
                    env.getBoolean("isusekdcloud")
            );

			// The cloud operations settings are copied as stored, with no completeness check here;
			// checkKdCloudOperationsInfo is the method that checks them.
			environment.setKdcloud_xconsoleukey(env.getString("xconsoleukey"));
			environment.setKdcloud_xapiclientsecret(env.getString("xapiclientsecret"));
			environment.setKdcloud_xapiclientid(env.getString("xapiclientid"));
			environment.setKdcloud_region(env.getString("region"));
			environment.setKdcloud_cname(env.getString("cname"));
			environment.setKdcloud_pid(env.getString("pid"));

            // Machine objects are built only when a machine is linked, so the field stays unset
            // otherwise, while the path and url strings are copied even when empty.
            if(Objects.nonNull(appStoreMachine)){
                environment.setAppstore_machine(new Machine(appStoreMachine));
            }
            environment.setAppstore_machine_path(appStorePath);
            environment.setAppstore_machine_url(appStoreUrl);
            
            if(Objects.nonNull(staticRSMachine)){
                environment.setStatic_rs_machine(new Machine(staticRSMachine));
            }
            // Only the static-resource path goes through Windows.getTruePath; the app store path
            // is stored unchanged.
            environment.setStatic_rs_machine_path(Windows.getTruePath(staticRSPath));

			// Example: a stored version of "" or " null " becomes "1.0", while "2.3" is kept as
			// is.
			if (StringUtils.isEmpty(environment.getVersion()) || "null".equals(environment.getVersion().trim())) {
				environment.setVersion("1.0");
			}

			// The monitor config is a JSON text column; it is parsed with fastjson only when it is
			// non-empty, so an empty column leaves the monitor unset, and malformed text makes
			// parseObject throw.
			String monitorConfig = env.getString("entitymonitorconfig");
			if (StringUtils.isNotEmpty(monitorConfig)) {
			    environment.setMonitor(new Monitor(JSON.parseObject(monitorConfig)));
			}
			
			// 将各产品的集群版本和实际版本填入Environment
			addVersionData(environment);
		}
		return environment;
	}

	/**
	 * @description 获取集群主机信息
	 * @param clusterId
	 * @param isNginxServer 是否仅仅转发请求Nginx server
	 * @return
	 */
	public static Environment getEnvironmentMachine(Long clusterId, boolean isNginxServer){
		Environment settings = new Environment();
		String properties = "appstoremachine,path,url,static_rs_machine,static_rs_path";
		// Loads only the five machine-related properties by primary key.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(clusterId, "mc_environment_entity", properties);
		settings.setAppstore_machine_url(obj.getString("url"));
		settings.setAppstore_machine_path(obj.getString("path"));
		settings.setStatic_rs_machine_path(obj.getString("static_rs_path"));

		// For an Nginx-only forward the machines are not needed, so only the paths and url are set
		// and the id stays unset. Otherwise both machines are mandatory, and a missing one raises
		// IllegalArgumentException before any machine is attached.
		if (!isNginxServer){
			DynamicObject appStoreMachine = obj.getDynamicObject("appstoremachine");
			if (Objects.isNull(appStoreMachine)){
				throw new IllegalArgumentException("应用仓库机器信息为空");
			}
			DynamicObject rsMachine = obj.getDynamicObject("static_rs_machine");
			if (Objects.isNull(rsMachine)){
				throw new IllegalArgumentException("静态资源机器信息为空");
			}
			settings.setId(clusterId);
			settings.setAppstore_machine(new Machine(appStoreMachine));
			settings.setStatic_rs_machine(new Machine(rsMachine));
		}

		return settings;
	}

	/**
	 * @Description cosmic默认替换版本
	 * @param clusterId
	 * @return
	 */
	@Deprecated
	public static String getEnvBizVersion(Long clusterId){
		// Delegates to getEnvVersion with a fixed product number.
		return getEnvVersion(clusterId, "cosmic_biz");
	}

	@Deprecated
	public static String getEnvVersion(Long clusterId, String number) {
		// Looks up the version row that matches both the cluster id and the product number; when
		// no row exists the method returns an empty string rather than null.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(
				"mc_environment_versions",
				"version",
				new QFilter[]{new QFilter("envid", QCP.equals, clusterId).and(new QFilter("productnum", QCP.equals, number))});
		if (Objects.isNull(obj)){
			return StringUtils.getEmpty();
		}
		return obj.getString("version");
	}

	/**
	 * @Description 从数据中心获取版本
	 * @param clusterId 集群
	 * @param number 产品
	 * @return 版本
	 */
	public static String getEnvVersionFromDcs(Long clusterId, String number){
		// getDCVersion gives one version per data center, and the highest of them according to
		// Tools.compareVersion is returned; an empty map yields an empty string through orElseGet.
		Map<Long, String> dcVersion = DataCenterService.getDCVersion(clusterId, number, false);
		Optional<String> max = dcVersion
				.values()
				.stream()
				.max(Tools::compareVersion);
		return max.orElseGet(StringUtils::getEmpty);
	}

	/**
	 *
	 * @description获取部署信息
	 */
	public static DynamicObject[] getDeployInfo(Object[] envIds) {
		// Selects the number, the conf entry rows, the blue-green fields, and the redis and
		// zookeeper fields.
		String selectProperties = "number "
                + ",entryentity.value "
                + ",entryentity.confproperty "
                + ",bgcluster "
                + ",greencluster "
				+ ",enable,zookeeper,redisalgo,rediscache,redissession,zkurl,zkrootpath,zkusername,zkpassword,isgreencluster";
		// Only enabled clusters among envIds are returned, so disabled or unknown ids are dropped
		// and the array may be shorter than the input.
		return BusinessDataServiceHelper.load(
                "mc_environment_entity", selectProperties,
				new QFilter[] { new QFilter("id", QCP.in, envIds).and(new QFilter("enable", QCP.equals, "1")) });
	}

	/**
	 *
	 * @description：获得集群环境类型
	 */
	public static String getEnvType(String envNum) {
		// queryOne reads a plain row; an absent cluster and an empty envtype both fall back to
		// DEFAULT_ENV_TYPE.
		DynamicObject obj = QueryServiceHelper.queryOne(
                "mc_environment_entity", "envtype",
				new QFilter[]{new QFilter("number", QCP.equals, envNum)});
		if (Objects.nonNull(obj) && StringUtils.isNotEmpty((obj.getString("envtype")))) {
			return obj.getString("envtype");
		}
		return DEFAULT_ENV_TYPE;
	}

	/**
	 * Uses the same column list as getEnvironment but is keyed by number, and it returns the raw
	 * entity instead of an Environment.
	 */
	public static DynamicObject getEnv4Num(String envNum) {
		return BusinessDataServiceHelper.loadSingle(
                "mc_environment_entity",
                getEnvQueryColumns(),
				new QFilter[]{new QFilter("number", QCP.equals, envNum)});
	}

	/**
	 * 获取制定集群可用的数据中心
	 * @param clusterId
	 * @return
	 */
	public static Map<String, Set<Long>> getEnableDC(Long clusterId) {
		// Joins data centers to tenants and tenants to their cluster. The OR on FGREENCLUSTER also
		// matches tenants whose own cluster links to clusterId as its green cluster, so the result
		// spans both clusters of a blue-green pair.
		String sql = "SELECT T2.FNUMBER AS TENANTNUMBER, T1.FID AS DATACENTERID FROM T_MC_DATACENTER T1 " +
				"INNER JOIN T_MC_TENANTS T2 ON T2.FID = T1.FTENANTID " + 
				"INNER JOIN T_MC_ENVIRONMENT T3 ON T3.FID = T2.FCLUSTERID " +
				"WHERE (T2.FCLUSTERID = ? or t3.FGREENCLUSTER = ?) AND T1.FENABLE = '1' ORDER BY T1.FTENANTID ";
		// Groups data center ids by tenant number.
		Map<String, Set<Long>> info = new HashMap<>(10);
		try (DataSet data = DB.queryDataSet("DC",
                DBRoute.base,
                sql, new Object[] { clusterId, clusterId})) {
			// An empty result returns a fresh empty map instead of info.
			if (data == null || data.isEmpty()) {
				return new HashMap<>(0);
			}		
			for (Row datum : data) {
				String tenantNumber = datum.getString("TENANTNUMBER");
				// The set is created the first time a tenant is seen and is put back on each row.
				// Example: rows (t1,5), (t1,7) and (t2,5) give {t1=[5,7], t2=[5]}.
				Set<Long> dataCenterIds = info.get(tenantNumber);
				if (dataCenterIds == null) {
					dataCenterIds = new HashSet<>(10);
				}

				long dataCenterId = datum.getLong("DATACENTERID");
				dataCenterIds.add(dataCenterId);
				info.put(tenantNumber, dataCenterIds);
			}
		}
		return info;
	}


    /**
     * 获取指定环境启用的数据中心
     *
     * @param clusterId
     * @return
     */
    public static JSONObject getEnableDcInfo(long clusterId) {
        // @formatter:off
        String sql = "SELECT T1.FID AS DATACENTER,"
                + " ISNULL(T4.FPRODUCTNUMBER, ' ') AS PRODUCT, "
                + " ISNULL(T4.FVERSION, ' ') AS VERSION"
                + " FROM T_MC_DATACENTER T1"
                + " INNER JOIN T_MC_TENANTS T2 ON T2.FID = T1.FTENANTID"
                + " INNER JOIN T_MC_ENVIRONMENT T3 ON T3.FID = T2.FCLUSTERID"
                + " LEFT JOIN T_MC_DATACENTERVERSIONS T4 ON T4.FDATACENTERID = T1.FID"
                + " WHERE (T2.FCLUSTERID = ? or t3.FGREENCLUSTER = ?) AND T1.FENABLE = '1' ";
        // @formatter:on
        Object[] params = new Object[]{clusterId, clusterId};
        // Uses the same cluster filter as getEnableDC, plus a LEFT JOIN to the version rows, so a
        // data center with no versions still appears, with ISNULL replacing its product and
        // version with a single space.
        try (DataSet data = DB.queryDataSet("getEnableDcByEnvId", DBRoute.base, sql, params)) {
            JSONObject dcInfo = new JSONObject();
            // An empty result gives a JSON object with neither the dcIds key nor the dcVersions
            // key, so callers must handle missing keys.
            if (data == null || data.isEmpty()) {
                return dcInfo;
            }
            Set<String> dcIds = new HashSet<>(1);
            JSONObject versions = new JSONObject();
            for (Row datum : data) {
                // 数据中心
                String dcId = datum.getString("DATACENTER");
                // Each data center id is recorded before the product and version checks, so
                // centers without a usable version are still counted.
                dcIds.add(dcId);
                // 产品
                String product = datum.getString("PRODUCT");
                // Rows without a usable product or version are left out of the version map only.
                if (StringUtils.isEmpty(product)) {
                    continue;
                }
                // 版本
                String version = datum.getString("VERSION");
                if (StringUtils.isEmpty(version)) {
                    continue;
                }
                // Lower-casing merges product numbers that differ only in case into one key.
                product = product.toLowerCase();
                // 根据版本大小，取历史最大值
                if (versions.containsKey(product)) {
                    String ver = versions.getString(product);
                    if (Tools.compareVersion(ver, version) < 0) {
                        versions.put(product, version);
                    }
                } else {
                    versions.put(product, version);
                }
            }

            // dcIds is a Set of String ids, and dcVersions maps each lower-cased product to its
            // highest version.
            dcInfo.put("dcIds", dcIds);
            dcInfo.put("dcVersions", versions);
            return dcInfo;
        }
    }

	/**
	 * 获取集群高级配置
	 * @param clusterId
	 * @param key
	 * @return
	 */
	public static String getClusterAdvanceCfg(long clusterId, String key){
		// Only the first loaded record is read; the load is filtered by this cluster id.
		DynamicObject[] advanceCfg = loadClusterAdvanceCfg(clusterId);
		if (ArrayUtils.isNotEmpty(advanceCfg)){
			DynamicObjectCollection properties = advanceCfg[0].getDynamicObjectCollection("advanceconfig");
			for(DynamicObject property: properties){
				// The stored key is trimmed before the comparison but the argument is not, and the
				// match is case-sensitive. The first matching entry wins and its value is returned
				// trimmed; an absent cluster or key gives null.
				if (key.equals(property.getString("advancekey").trim())){
					return property.getString("advancevalue").trim();
				}
			}
		}
		return null;
	}

	/**
	 * 获取集群高级配置
	 * @param clusterId
	 * @return
	 */
	public static Map<String, String> getClusterAdvanceCfgMap(long clusterId){
		// Unlike getClusterAdvanceCfg, a later entry whose trimmed key repeats an earlier one
		// overwrites it here, because each entry is put in order.
		Map<String, String> res = new HashMap<>();
		DynamicObject[] advanceCfg = loadClusterAdvanceCfg(clusterId);
		if (ArrayUtils.isNotEmpty(advanceCfg)){
			DynamicObjectCollection properties = advanceCfg[0].getDynamicObjectCollection("advanceconfig");
			for(DynamicObject property: properties){
				// Entries with an empty key are skipped; keys and values are stored trimmed.
				if (StringUtils.isNotEmpty(property.getString("advancekey"))){
					res.put(property.getString("advancekey").trim(), property.getString("advancevalue").trim());
				}
			}
		}
		return res;
	}

	/**
	 * 获取集群高级配置
	 * @param clusterId
	 * @return
	 */
	public static DynamicObject[] loadClusterAdvanceCfg(long clusterId) {
		// Loads only the advanceconfig entry rows.
		String selectProperties = "advanceconfig.advancekey,advanceconfig.advancevalue";
		return BusinessDataServiceHelper.load(
                "mc_environment_entity",
                selectProperties,
                new QFilter[]{new QFilter("id", "=", clusterId)});
	}

	/**
	 * Column list shared by getEnvironment and getEnv4Num; getEnvironment reads its fields from
	 * this selection.
	 */
	private static String getEnvQueryColumns(){
	    return "id" + ","
                + "number" + ","
                + "name,version,zookeeper"
                + ",serviceurl,xconsoleukey"
                + ",xapiclientsecret,xapiclientid"
                + ",region,cname,pid,appstoremachine"
                + ",path,url,static_rs_machine,static_rs_path"
                + ",isusekdcloud,bgcluster,greencluster"
                + ",zkurl,zkrootpath,zkusername,zkpassword"
                + ",redisalgo,rediscache,redissession"
                + ",entitymonitorconfig";
	}

	private static void addVersionData(Environment environment) {
		// Reads every version row of the cluster; each row with a product number fills two maps on
		// the Environment, both keyed by product.
		DynamicObject[] versionData = BusinessDataServiceHelper.load(
				"mc_environment_versions",
                "productnum,version,clusterversion",
                new QFilter[] {
						new QFilter("envid", QCP.equals, environment.getId()),
				});

		if (versionData != null && versionData.length > 0) {
			for (DynamicObject d : versionData) {
				String productNum = (String) d.get("productnum");
				// Rows with an empty product number are skipped.
				if (StringUtils.isEmpty(productNum)) {
				    continue;
                }

				// 集群版本
				HashMap<String, String> clusterVersions = environment.getClusterVersions();
				clusterVersions.put(productNum, (String) d.get("clusterversion"));
				// 实际版本
				HashMap<String, String> productVersions = environment.getProductVersions();
				productVersions.put(productNum, (String) d.get("version"));
			}
		}
	}

	/**
	 * Returns null, not an empty string, for an unknown id.
	 */
	public static String getEnvNumber(Long clusterId) {
		DynamicObject obj = QueryServiceHelper.queryOne(
                "mc_environment_entity",
                "number",
				new QFilter[] { new QFilter("id", QCP.equals, clusterId) });
		if (Objects.nonNull(obj)) {
			return obj.getString("number");
		}
		return null;
	}

	public static String getEnvName(long clusterId) {
		DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity",
                "name",
				new QFilter[] { new QFilter("id", QCP.equals, clusterId) });
		if (Objects.nonNull(obj)) {
			return obj.getString("name");
		}
		return null;
	}

	public static String getPriorityDM(Long envId){
	    // String.valueOf turns a missing option into the text "null" rather than into a null
	    // reference.
	    return String.valueOf(getUpgradeOption("priority_dm_tag", envId));
	}

	public static int getMaxQ(long envId) {
		// Clusters for which CommonUtils.isMCEnv holds always get the default, and any stored
		// max_q is ignored.
		if (CommonUtils.isMCEnv(envId)) {
			return DEFAULT_MAX_QUEUE;
		}
		Object maxQ = getUpgradeOption("max_q", envId);
		if (maxQ != null) {
			// A stored option is converted with ObjectUtil.parseInt.
			return ObjectUtil.parseInt(maxQ);
		}
		return DEFAULT_MAX_QUEUE;
	}

	public static int getRebuildParallelSize(long envId) {
		Object parallelSize = getUpgradeOption("rebuild_parallel_size", envId);
		if (parallelSize != null) {
			return ObjectUtil.parseInt(parallelSize);
		}
		// Falls back to 5 when no rebuild_parallel_size option is stored.
		return 5;
	}

	public static Object getUpgradeOption(String field, long envId){
		// Looks up the cluster's own upgrade option row first, and falls back to the row with
		// UpgradeFlowConst.DEF_OPTION_ID only when no such row exists.
		QFilter filter = new QFilter("envid", QCP.equals, envId);
		DynamicObject data = QueryServiceHelper.queryOne("mc_upgrade_option", "config_tag", filter.toArray());
		if (data == null) {
			filter = new QFilter("id", QCP.equals, UpgradeFlowConst.DEF_OPTION_ID);
			data = QueryServiceHelper.queryOne("mc_upgrade_option", "config_tag", filter.toArray());
		}

		// config_tag holds the text of a JSON object; blank text, an empty object or an absent
		// field all yield null.
		String config = DynamicObjectUtils.getString(data, "config_tag");
		if (StringUtils.isBlank(config)) {
			return null;
		}

		JSONObject configs = JSON.parseObject(config);
		if (configs == null || configs.isEmpty()) {
			return null;
		}

		// Returns the raw JSON value, so callers convert it themselves. Example: {"max_q":4} gives
		// 4 for max_q and null for rebuild_parallel_size.
		return configs.get(field);
	}

	/**
	 * Returns the cluster's conf entry rows, or a new empty collection for an unknown id, so
	 * callers can iterate without a null check.
	 */
	public static DynamicObjectCollection getClusterConfigs(long clusterId) {
		String selectProperties = "entryentity.confproperty,entryentity.value";
		DynamicObject envObj = BusinessDataServiceHelper.loadSingle(
				"mc_environment_entity", selectProperties,
				new QFilter[] {new QFilter("id", QCP.equals, clusterId)});
		if (Objects.nonNull(envObj)) {
			return envObj.getDynamicObjectCollection("entryentity");
		}
		return  new DynamicObjectCollection();
	}

	/**
	 * Same as the id overload, but keyed by cluster number.
	 */
	public static DynamicObjectCollection getClusterConfigs(String clusterNum) {
		String selectProperties = "entryentity.confproperty,entryentity.value";
		DynamicObject envObj = BusinessDataServiceHelper.loadSingle(
				"mc_environment_entity", selectProperties,
				new QFilter[] {new QFilter("number", QCP.equals, clusterNum)});
		if (Objects.nonNull(envObj)) {
			return envObj.getDynamicObjectCollection("entryentity");
		}
		return  new DynamicObjectCollection();
	}

	/**
	 * 获取集群下启用的数据中心id
	 * @param clusterId 集群id
	 * @return Set<String>
	 */
	public static Set<String> getEnableDcIds(Long clusterId) {
		Set<Long> ids = new HashSet<>();
		Set<String> res = new HashSet<>();
		// Flattens the per-tenant sets from getEnableDC into one set, so a data center listed
		// under several tenants appears once, and then converts each id to a string.
		Map<String, Set<Long>> enableDC = getEnableDC(clusterId);
		enableDC.forEach((key, value) -> ids.addAll(value));
		if (!ids.isEmpty()){
			res = ids.stream().map(String::valueOf).collect(Collectors.toSet());
		}
		return res;
	}

	public static long getEnvironmentId(String clusterNum) {
		// An unknown number throws a RuntimeException instead of returning 0.
		DynamicObject obj = QueryServiceHelper.queryOne("mc_environment_entity", "id", new QFilter[]{new QFilter("number", QCP.equals, clusterNum)});
		if (Objects.isNull(obj)) {
			throw new RuntimeException("集群编码" + clusterNum + "不存在");
		}
		return obj.getLong("id");
	}
	
	public static String getZKUrl(long envId) {
		// Delegates with encode set to false.
		return getZKUrl(envId, false);
	}

	public static String getZKUrl(long envId, boolean encode) {
		DynamicObject object = BusinessDataServiceHelper.loadSingle(
				"mc_environment_entity",
				"zookeeper,zkurl,zkrootpath,zkusername,zkpassword",
				new QFilter[]{new QFilter("id", QCP.equals, envId)});
		if (Objects.isNull(object)){
			return StringUtils.getEmpty();
		}
		// Uses the same precedence as getEnvironment: the linked zookeeper record first, otherwise
		// the inline fields.
		DynamicObject zk = object.getDynamicObject("zookeeper");
		String zkUrl, zkUsername, zkPassword, zkRootPath;
		if (Objects.isNull(zk)){
			zkUrl = object.getString("zkurl");
			zkUsername = object.getString("zkusername");
			zkPassword = object.getString("zkpassword");
			zkRootPath = object.getString("zkrootpath");
		}else {
			zkUrl = zk.getString("url");
			zkUsername = zk.getString("username");
			zkPassword = zk.getString("password");
			zkRootPath = zk.getString("rootpath");
		}
		// A trailing slash is removed so that the "/" appended below is not doubled; for example,
		// the root /app/ becomes /app.
		if (zkRootPath.endsWith("/")){
			zkRootPath = zkRootPath.substring(0, zkRootPath.length() - 1);
		}
		// The root path and credentials are appended only when both the username and the password
		// are set; otherwise the bare url is returned without the root path.
		if (StringUtils.isNotEmpty(zkUsername) && StringUtils.isNotEmpty(zkPassword)){
			// With encode true the password is appended as stored; with false it goes through
			// Encrypters.decode first. Example: url h:2181, root /app and user u give
			// h:2181/app/?user=u&password= followed by the password.
			if (encode){
				zkUrl = zkUrl + zkRootPath + "/" + "?user=" + zkUsername + "&password=" + zkPassword;
			}else {
				zkUrl = zkUrl + zkRootPath + "/" + "?user=" + zkUsername + "&password=" + Encrypters.decode(zkPassword);
			}
		}
		return zkUrl;
	}

	/**
	 * Returns the root path as stored, without the trailing-slash trim that getZKUrl applies, and
	 * an empty string for an unknown id.
	 */
	public static String getZKRootPath(long envId){
		DynamicObject object = BusinessDataServiceHelper.loadSingle(
				"mc_environment_entity",
				"zookeeper,zkrootpath",
				new QFilter[]{new QFilter("id", QCP.equals, envId)});
		if (Objects.isNull(object)){
			return StringUtils.getEmpty();
		}
		DynamicObject zk = object.getDynamicObject("zookeeper");
		if (Objects.isNull(zk)){
			return object.getString("zkrootpath");
		}else {
			return zk.getString("rootpath");
		}
	}
	
	public static int getInteger(long envId, String nm, int val) {
		// Reads the named advance config. A non-empty value must be integer text or
		// Integer.parseInt throws NumberFormatException; an absent or empty value gives val.
		String cfg = getClusterAdvanceCfg(envId, nm);
		if (StringUtils.isNotEmpty(cfg)) {
			return Integer.parseInt(cfg);
		}
		return val;
	}

	public static DataSet getClusterName(List<Long> clusterIds){
		// Returns an open DataSet that the caller owns and closes; it holds only the enabled
		// clusters among clusterIds.
		String selectFields = "id" + "," + "number" + ",name" ;
		return QueryServiceHelper.queryDataSet(
				"queryClusterName",
				"mc_environment_entity",
				selectFields,
				new QFilter[]{
						new QFilter("enable", "=", Boolean.TRUE),
						new QFilter("id", "in", clusterIds)},
				null);
	}

	/**
	 * Unlike getClusterName, this list includes disabled clusters and holds names only.
	 */
	public static List<String> _getClusterName(List<Long> clusterIds){
		String selectFields = "name";
		return  QueryServiceHelper
				.query("mc_environment_entity", selectFields, new QFilter[]{new QFilter("id", QCP.in, clusterIds)})
				.stream().map(o -> o.getString("name")).collect(Collectors.toList());
	}

	public static List<Long> getGreenClusterIds(List<Long> clusterIds) {
		DynamicObjectCollection query = QueryServiceHelper.query(
				"mc_environment_entity",
				"greencluster",
				new QFilter[]{new QFilter("id", "in", clusterIds)});
		// A greencluster of 0 stands for no link and is filtered out; duplicates are kept when
		// several clusters share the same green cluster.
		return query.stream().filter(o -> o.getLong("greencluster") != 0).map(o -> o.getLong("greencluster")).collect(Collectors.toList());
	}

	/**
	 * Collects the given ids plus each cluster linked through greencluster in either direction,
	 * following one hop only.
	 */
	public static List<Long> getRelatedBGCluster(Long[] clusterIds){
		String selectedFields = "id" + ",greencluster";
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(new QFilter("id", "in", clusterIds)
				.or(new QFilter("greencluster", "in", clusterIds)));
		DynamicObjectCollection query = QueryServiceHelper.query(
				"mc_environment_entity", selectedFields, qFilters.toArray(new QFilter[0]));
		if (query != null && !query.isEmpty()){
			// The id values and the greencluster values are merged into one set, so duplicates
			// collapse; unlike getGreenClusterIds, this method drops no zero greencluster value.
			Set<Long> ids = query.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
			Set<Long> greenIds = query.stream().map(o -> o.getLong("greencluster")).collect(Collectors.toSet());
			ids.addAll(greenIds);
			return new ArrayList<>(ids);
		}
		// Returns the shared immutable empty list when nothing matches.
		return Collections.EMPTY_LIST;
	}

	public static boolean containsTenant(long envId){
		// True when at least one tenant row references the cluster.
		return QueryServiceHelper.exists("mc_tenants", new QFilter[]{new QFilter("cluster", "=", envId)});
	}

	/**
	 * 判断集群是否开启灰度升级
	 * @param envId
	 * @return
	 */
	public static boolean enableGrayUpgrade(long envId){
		// An unknown cluster counts as not enabled.
		DynamicObject object = QueryServiceHelper.queryOne("mc_environment_entity", "grayupgrade", new QFilter[]{new QFilter("id", "=", envId)});
		if (Objects.nonNull(object)){
			return object.getBoolean("grayupgrade");
		}
		return false;
	}

	public static DynamicObject getMonitorDbInfo(String envNum) {
		// Loads only the monitoring database fields of the cluster found by number.
		String selectFields = String.join(",",
				"monitordb",
				"dbinstance"
		);
		QFilter filter = new QFilter("number", QCP.equals, envNum);
		return BusinessDataServiceHelper.loadSingle("mc_environment_entity", selectFields,  filter.toArray());
	}

	/**
	 * 获取当前数据中心域名设置上下文
	 * @param clusterId 集群Id
	 * @return
	 */
	public static String getDomainContextUrl(long clusterId){
		// Cluster id 0 reads the domain context url from a JVM system property instead of from the
		// database.
		if (clusterId == 0){
			return System.getProperty("domain.contextUrl");
		}
		// Reads the conf row for one fixed conf property id; the inner join requires that property
		// to exist in the common conf table, and no matching row yields an empty string.
		String sql ="select t1.fvalue from t_mc_conf t1 inner join t_mc_commonconf t2 on t2.FID = t1.fconfproperty where t1.fconfproperty = 612950655291622402 and t1.fid = ?";
		Object[] params = new Object[] {clusterId};
		return DB.query(DBRoute.base, sql, params, rs ->{
			String domainContextUrl = StringUtils.getEmpty();
			if (rs.next()){
				domainContextUrl = rs.getString("fvalue");
			}
			return domainContextUrl;
		});
	}

	/**
	 * 获取nacos连接信息
	 * @param envId
	 * @return
	 */
	public static DynamicObject getNacos(long envId){
		// Loads the linked nacos record together with the cluster number.
		DynamicObject env = BusinessDataServiceHelper.loadSingle(
				"mc_environment_entity",
				"id" +",number,nacos",
				new QFilter[]{new QFilter("id", "=", envId)});
		if (Objects.isNull(env) || Objects.isNull(env.get("nacos"))){
			return null;
		}
		DynamicObject data = env.getDynamicObject("nacos");
		// The cluster number is written into the returned nacos object as its namespace.
		data.set("namespace", env.get("number"));
		return data;
	}

    public static Map<String, String> getName(long envId) {
	    String selectProps = String.join(",", "number", "name");
	    DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity",
                selectProps,
                new QFilter[]{new QFilter("id", "=", envId)});
        if (env == null) {
            // An unknown id gives an immutable empty map; otherwise a single entry maps the number
            // to the name.
            return Collections.EMPTY_MAP;
        }
        Map<String, String> map = new HashMap<>(2);
        map.put(env.getString("number"), env.getString("name"));
        return map;
    }

	/**
	 * 校验是否启用了KDCloud，如果启用了校验各配置项是否完善
	 * @param envId 集群ID
	 * @return  true 通过, false 不通过
	 */
	public static boolean checkKdCloudOperationsInfo(long envId){
		// Reads the flag and the six settings directly from the table by id.
		String sql = "select fisusekdcloud, fxconsoleukey, fxapiclientid, fxapiclientsecret, fregion, fpid, fcname from t_mc_environment where fid = ?;";
		Object[] params = new Object[]{envId};

		try (DataSet data = DB.queryDataSet("checkKdCloudOperationsInfo",
				DBRoute.base,
				sql,
				params)){
			// A missing cluster passes the check.
			if (data == null || data.isEmpty()){
				return true;
			}
			Row row = data.next();
			String isUseKdCloud = row.getString("fisusekdcloud");
			// Only the text "0" turns the check off; any other flag value requires all six
			// settings.
			if ("0".equals(isUseKdCloud)){
				return true;
			}
			String xConsoleUKey = row.getString("fxconsoleukey");
			String xApiClientId = row.getString("fxapiclientid");
			String xApiClientSecret = row.getString("fxapiclientsecret");
			String region = row.getString("fregion");
			String pId = row.getString("fpid");
			String cName = row.getString("fcname");
			// Fails when any one of the six settings is empty.
			if (StringUtil.isEmpty(xConsoleUKey) || StringUtil.isEmpty(xApiClientId) ||
					StringUtil.isEmpty(xApiClientSecret) || StringUtil.isEmpty(region) ||
					StringUtil.isEmpty(pId) || StringUtil.isEmpty(cName)){
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验是否启用了KDCloud，如果启用了校验各配置项是否完善
	 * @return  true 通过, false 不通过
	 */
	public static boolean checkKdCloudOperationsInfo(DynamicObject cluster){
		// Same check on an already loaded record, except that here the flag is read as a boolean.
		boolean isUseKdCloud = cluster.getBoolean("isusekdcloud");
		if (!isUseKdCloud){
			return true;
		}
		String xConsoleUKey = cluster.getString("xconsoleukey");
		String xApiClientId = cluster.getString("xapiclientid");
		String xApiClientSecret = cluster.getString("xapiclientsecret");
		String region = cluster.getString("region");
		String pId = cluster.getString("pid");
		String cName = cluster.getString("cname");
		if (StringUtil.isEmpty(xConsoleUKey) || StringUtil.isEmpty(xApiClientId) ||
				StringUtil.isEmpty(xApiClientSecret) || StringUtil.isEmpty(region) ||
				StringUtil.isEmpty(pId) || StringUtil.isEmpty(cName)){
			return false;
		}

		return true;
	}

}
