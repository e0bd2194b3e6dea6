/*
 * Static helpers for the upgrade flow of the management console. They work out which upgrade steps
 * run for a cluster, read the newest upgrade status record to tell whether an upgrade is running,
 * and check an environment and its data centers before building a PatchInfo. PatchInfo is built in
 * one of three ways: from a patch XML through PatchXmlUtil's parser, from a list of DM zip URLs
 * through an in-memory Kdpkgs passed to dmAnalysis and getDms, or from SEP package paths. Most
 * builders first call getEnv4Upgrade and getDataCenters, which throw KDException when environment
 * or data center data is missing. The class also opens the progress and gray-upgrade forms.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.Constants;
import kd.bos.mc.common.enums.UpgradeType;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.upgrade.sep.SepVersionComparator;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.zk.ZKFactory;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

public class UpgradeUtil {
    private UpgradeUtil() {
    }

    public static final String MC_UPGRADE_APPSTORE = "mc.upgrade.appstore";
    public static final String MC_UPGRADE_STATICRESOURCE = "mc.upgrade.staticresource";
    public static final String MC_UPGRADE_CLUSTERSTART = "mc.upgrade.clusterrestart";
    public static final String MC_UPGRADE_DATACENTER = "mc.upgrade.datacenter";
    public static final String MC_UPGRADE_JARHOTSWAP = "mc.upgrade.jarhotswap";
    public static final String MC_UPGRADE_METADATA = "mc.upgrade.metadata";
    public static final String MC_UPGRADE_SYNC_STATE = "mc.upgrade.syncstate";
    /**
     * The six step keys that getUpgradeConf always returns with a value; MC_UPGRADE_SYNC_STATE and
     * the keys declared below are not in this set, so they get no default there.
     */
    protected static final String[] UPGRADE_CONFIGS = new String[]{MC_UPGRADE_APPSTORE, MC_UPGRADE_STATICRESOURCE, MC_UPGRADE_CLUSTERSTART, MC_UPGRADE_DATACENTER, MC_UPGRADE_JARHOTSWAP, MC_UPGRADE_METADATA};

    public static final String MC_UPGRADE_MAXQ = "mc.upgrade.maxq";
    public static final String MC_UPGRADE_DMTIMEOUT = "mc.upgrade.dmtimeout";
    public static final String MC_UPGRADE_PRIORITY_DM = "mc.upgrade.prioritydm";
    /**
     * 升级过程中是否禁用多数据中心元数据重建
     */
    public static final String MC_UPGRADE_DISABLE_REBUILD = "mc.upgrade.disablerebuild";
    public static final String MC_UPGRADE_IGNORE_FAILED = "mc.upgrade.ignorefailed";
    public static final String MC_UPGRADE_SPLIT_DC_UPGRADE = "mc.upgrade.splitdcupgrade";
    public static final String MC_UPGRADE_REBUILD_PARALLEL_SIZE = "mc.upgrade.rebuildparallelsize";
    public static final String MC_UPGRADE_JAR_VERIFY = "mc.upgrade.jarverify";
    public static final String MC_UPGRADE_COMMON_CONF = "mc.upgrade.commonconf";
    public static final String LOG_PROGRESS_ONLY = "p";
    public static final String LOG_PROGRESS_AND_LOGS = "s";
    public static final int UPGRADE_FULL_PROGRESS = 100;
    /**
     * Separator inside a SEP patch identifier; createSepPatchInfo replaces the same literal "#__"
     * with the file separator to turn an identifier into a directory path.
     */
    public static final String SEP_PATCH_ID_SEPARATOR = "#__";
    private static final Logger LOGGER = LoggerBuilder.gotLogger(UpgradeUtil.class);
    /**
     * Same product number that getDms passes as a literal to
     * VersionRecordService.getRecentVersion.
     */
    public static final String DEFAULT_DM_UPGRADE_PROD_NUM = "cosmic_dm_upgrade";

    /**
     * Returns a value for every UPGRADE_CONFIGS key. A non-null executeUnitMap is used on its own,
     * with its non-null values turned into strings. Otherwise the settings come from MC self
     * configuration or from the cluster's advanced configuration. Keys still missing default to
     * "true", except the jar hot swap key, which defaults to "false".
     */
    public static Map<String, String> getUpgradeConf(long envId, Map<String, Object> executeUnitMap) {
        Map<String, String> configs = new HashMap<>();
        // The caller's map replaces stored settings entirely. Null values are dropped here so that
        // the default loop below fills those keys.
        if (Objects.nonNull(executeUnitMap)) {
            for (Map.Entry<String, Object> entry : executeUnitMap.entrySet()) {
                if (Objects.nonNull(entry.getValue())) {
                    configs.put(entry.getKey(), entry.getValue().toString());
                }
            }
        } else {
            // Example: a cluster whose advanced configuration sets only mc.upgrade.metadata to
            // "FALSE" yields metadata "false" (lowercased by getClusterUpgradeConf), jar hot swap
            // "false", and "true" for the other four keys.
            configs = envId == Constants.MC_SELF_ENV_ID ? getMcUpgradeConf() : getClusterUpgradeConf(envId);
        }
        for (String key : UPGRADE_CONFIGS) {
            if (Objects.isNull(configs.get(key))) {
                if (MC_UPGRADE_JARHOTSWAP.equals(key)) {
                    configs.put(key, Boolean.FALSE.toString());
                } else {
                    configs.put(key, Boolean.TRUE.toString());
                }
            }
        }
        return configs;
    }

    /**
     * Keeps only advanced configuration entries whose key is one of UPGRADE_CONFIGS and drops
     * every other key. Each value is lowercased so that later comparisons such as against "false"
     * match.
     */
    public static Map<String, String> getClusterUpgradeConf(long envId) {
        Map<String, String> res = new HashMap<>();
        Map<String, String> advanceCfgMap = EnvironmentService.getClusterAdvanceCfgMap(envId);
        for (Map.Entry<String, String> config : advanceCfgMap.entrySet()) {
            if (ArrayUtils.contains(UPGRADE_CONFIGS, config.getKey())) {
                res.put(config.getKey(), config.getValue().toLowerCase());
            }
        }
        return res;
    }

    /**
     * Starts every UPGRADE_CONFIGS key at "false", then sets a key to "true" for each numeric code
     * in the comma-separated MC skip-step setting. Because every key is filled, getUpgradeConf's
     * defaults never apply to the MC self environment.
     */
    public static Map<String, String> getMcUpgradeConf() {
        final String appstore = "1";
        final String staticResource = "2";
        final String selfRestart = "3";
        final String dcUpgrade = "4";
        Map<String, String> res = new HashMap<>(UPGRADE_CONFIGS.length);
        for (String config : UPGRADE_CONFIGS) {
            res.put(config, "false");
        }
        String mcSkipStep = SelfConfService.getMCSkipStep();
        if (StringUtils.isNotEmpty(mcSkipStep)) {
            // Codes must match exactly: "1,3" sets the appstore and cluster restart keys to
            // "true", while " 3" with a leading space falls to default and is ignored. The jar hot
            // swap and metadata keys always stay "false".
            for (String step : mcSkipStep.split(",")) {
                switch (step) {
                    case appstore:
                        res.put(MC_UPGRADE_APPSTORE, "true");
                        break;
                    case staticResource:
                        res.put(MC_UPGRADE_STATICRESOURCE, "true");
                        break;
                    case selfRestart:
                        res.put(MC_UPGRADE_CLUSTERSTART, "true");
                        break;
                    case dcUpgrade:
                        res.put(MC_UPGRADE_DATACENTER, "true");
                        break;
                    default:

                        break;
                }
            }
        }
        return res;
    }


    /**
     * The comparison ignores case, so "FALSE" also skips the step, while "no" or an empty string
     * still runs it.
     */
    public static boolean needToExecute(String upgradeConf) {
        //不存在该配置或者配置不是false，均认为需要执行该环节。只有明确配置为false才不执行
        return upgradeConf == null || !upgradeConf.equalsIgnoreCase("false");
    }

    /**
     * True when the data center update log holds at least one row for this execute number whose
     * state equals the WARNING description.
     */
    public static boolean hasWarningStatus(long executeNumber) {
        DynamicObjectCollection warnings = QueryServiceHelper.query("mc_datacenter_update_log", "id", new QFilter[]{new QFilter("excutenumber", "=", Long.valueOf(executeNumber)), new QFilter("state", "=", UpgradeStatus.WARNING.getDescription())});
        return !warnings.isEmpty();
    }

    /**
     * A data center id of 0 means "any data center", so this asks whether the environment as a
     * whole is mid-upgrade.
     */
    public static boolean isUpdating(long envId) {
        return isUpdating(envId, 0L);
    }

    /**
     * Reads the newest status log of the environment; only a "stat" equal to the UPDATING status
     * counts. With a non-zero dcId, the status must also carry a "dcIds" list that contains that
     * id; otherwise the data center is reported as not updating.
     */
    public static boolean isUpdating(long envId, long dcId) {
        String upgradeData = getUpgradeData(envId);
        if (StringUtils.isNotEmpty(upgradeData)) {
            JSONObject status = JSON.parseObject(upgradeData);
            String stat = status.getString("stat");
            if (UpgradeStatus.UPDATING.getStatus().equals(stat)) {
                if (dcId == 0L) {
                    return true;
                }
                Object dcIds = status.get("dcIds");
                if (Objects.isNull(dcIds)) {
                    return false;
                }
                List<Long> updatingDcIds = (List) dcIds;
                return updatingDcIds.contains(dcId);
            }
        }
        return false;
    }

    /**
     * Looks only at the single newest status record among all environments except the MC self
     * environment, ordered by creation time. An older running upgrade of another cluster is
     * therefore not seen once a newer record exists.
     */
    public static boolean isCosmicUpdating() {
        DynamicObjectCollection col = QueryServiceHelper.query("mc_upgrade_status", "id, statuslog", new QFilter[]{new QFilter("envid", "!=", Constants.MC_SELF_ENV_ID)}, "createtime desc", 1);
        if (col != null && !col.isEmpty()) {
            String upgradeData = ((DynamicObject)col.get(0)).getString("statuslog");
            if (StringUtils.isNotEmpty(upgradeData)) {
                JSONObject json = JSON.parseObject(upgradeData);
                String stat = json.getString("stat");
                return UpgradeStatus.UPDATING.getStatus().equals(stat);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Either signal is enough: the upgrade distributed lock for the MC self environment exists, or
     * its newest stored status is UPDATING. The lock key uses the same "bos/mc/upgrade-lock-"
     * prefix that unLockCluster releases.
     */
    public static boolean isSelfUpdating() {
        String stat = parseUpgradeStatus();
        return Objects.nonNull(DLock.getLockInfo("bos/mc/upgrade-lock-" + Constants.MC_SELF_ENV_ID)) || UpgradeStatus.UPDATING.getStatus().equals(stat);
    }

    private static String parseUpgradeStatus() {
        // With no stored status the result is FAILED, so a missing record never reads as updating.
        String stat = UpgradeStatus.FAILED.getStatus();
        String upgradeData = getUpgradeData(Constants.MC_SELF_ENV_ID);
        if (StringUtils.isNotEmpty(upgradeData)) {
            stat = JSON.parseObject(upgradeData).getString("stat");
        }
        return stat;
    }

    public static String getMserviceUrl(Long envId) {
        DynamicObject env = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "serviceurl", new QFilter[]{new QFilter("id", "=", envId)});
        if (Objects.isNull(env)) {
            return null;
        } else {
            String serviceUrl = env.getString("serviceurl");
            if (StringUtils.isEmpty(serviceUrl)) {
                return null;
            } else {
                return serviceUrl.startsWith("http") ? CommonUtils.getUrlPathWithSeparator(serviceUrl) : "http://" + serviceUrl + "/ierp/";
            }
        }
    }

    /**
     * Joins logging events to their properties by event id and keeps rows whose mapped value is
     * the update id, oldest first. When a process code is given, rows are also narrowed to that
     * code as the mapped key. Query errors are logged and yield null, so callers must handle a
     * null DataSet.
     */
    public static DataSet getLog(String processCode, Long updateId) {
        String sql;
        List<SqlParameter> param = new ArrayList();
        // Type code 12 is java.sql.Types.VARCHAR, so the update id is bound as its decimal string.
        param.add(new SqlParameter(12, updateId.toString()));
        if (StringUtil.isEmpty(processCode)) {
            sql = "SELECT * FROM T_MC_LOGGING_EVENT_PROPERTY PROPERTY, T_MC_LOGGING_EVENT EVENT WHERE PROPERTY.EVENT_ID = EVENT.EVENT_ID AND MAPPED_VALUE = ? ORDER BY EVENT.TIMESTMP ASC";
        } else {
            sql = "SELECT * FROM T_MC_LOGGING_EVENT_PROPERTY PROPERTY, T_MC_LOGGING_EVENT EVENT WHERE PROPERTY.EVENT_ID = EVENT.EVENT_ID AND MAPPED_VALUE = ? AND MAPPED_KEY = ? ORDER BY EVENT.TIMESTMP ASC";
            param.add(new SqlParameter(12, processCode));
        }

        try {
            return DB.queryDataSet(UpgradeState.class.getName(), DBRoute.basedata, sql, param.toArray(new SqlParameter[0]));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

    /**
     * The MC self environment is built from local configuration by getMCSelfEnv; other
     * environments are loaded by id. A missing environment and one that fails checkEnvInfo4Upgrade
     * both raise KDException with code 619, with a message chosen by the kind of environment.
     */
    public static Environment getEnv4Upgrade(Long envId) {
        boolean isMcSelf = CommonUtils.isMCEnv(envId);
        Environment env = isMcSelf ? getMCSelfEnv() : EnvironmentService.getEnvironment(envId);
        if (Objects.isNull(env)) {
            ErrorCode error = new ErrorCode(String.valueOf(619), "未发现环境信息");
            throw new KDException(error, new Object[0]);
        } else if (!checkEnvInfo4Upgrade(env)) {
            ErrorCode error;
            if (isMcSelf) {
                error = new ErrorCode(String.valueOf(619), "请配置MC自升级相关信息([系统管理]->[管理中心配置]->[MC自升级配置])");
            } else {
                error = new ErrorCode(String.valueOf(619), "请完善环境应用仓库、静态资源、云平台(如果启用金蝶云平台)的相关信息");
            }

            throw new KDException(error, new Object[0]);
        } else {
            return env;
        }
    }

    public static List<DataCenter> getDataCenters(Long envId) {
        return getDataCenters(envId, null);
    }

    /**
     * The MC self environment always gets the single synthetic data center from
     * getMCSelfDataCenter. For other environments, the comma-separated ids are passed on with the
     * third argument true, and an empty result raises KDException 625 instead of returning an
     * empty list.
     */
    public static List<DataCenter> getDataCenters(Long envId, String datacenterIds) {
        if (CommonUtils.isMCEnv(envId)) {
            return getMCSelfDataCenter();
        } else {
            List<DataCenter> dataCenters = DataCenterService.getDataCenters(envId, datacenterIds, true);
            if (dataCenters.isEmpty()) {
                ErrorCode error = new ErrorCode(String.valueOf(625), "环境中未发现启用数据中心信息，无法升级。请启用需要升级的数据中心。");
                throw new KDException(error, new Object[0]);
            } else {
                return dataCenters;
            }
        }
    }

    /**
     * Returns false for null. A non-MC environment with the cloud platform enabled needs all six
     * cloud fields non-empty. The machine and path checks below apply only when no nginx server is
     * deployed; with nginx deployed they are skipped.
     */
    public static boolean checkEnvInfo4Upgrade(Environment env) {
        if (env == null) {
            return false;
        } else {
            boolean isMC = Constants.MC_SELF_ENV_ID.equals(env.getId());
            boolean isNginxServer = isMC ? UploadUtils.isDeployMCNginxServer() : UploadUtils.isDeployNginxServer(env.getId());
            String region = env.getKdcloud_region();
            String pid = env.getKdcloud_pid();
            String cname = env.getKdcloud_cname();
            String X_Console_Ukey = env.getKdcloud_xconsoleukey();
            String X_Api_ClientID = env.getKdcloud_pid();
            String X_Api_ClientSecret = env.getKdcloud_xapiclientsecret();
            String path;
            if (!isMC && env.getIsusekdcloud() && (StringUtil.isEmpty(region) || StringUtil.isEmpty(pid) || StringUtil.isEmpty(cname) || StringUtil.isEmpty(X_Console_Ukey) || StringUtil.isEmpty(X_Api_ClientID) || StringUtil.isEmpty(X_Api_ClientSecret))) {
                return false;
            } else {
                if (!isNginxServer) {
                    path = env.getAppstore_machine_path();
                    // The app store check fails only when both the machine check fails and the
                    // path is blank, so either one alone is enough.
                    if (!MachineService.checkMachineInform(env.getAppstore_machine()) && StringUtils.isBlank(path)) {
                        LOGGER.error("环境中应用仓库相关信息不足，请完善环境配置信息。");
                        return false;
                    }

                    path = env.getStatic_rs_machine_path();
                    // The static resource check fails when either the machine check fails or the
                    // path is blank, so both are needed.
                    if (!MachineService.checkMachineInform(env.getStatic_rs_machine()) || StringUtils.isBlank(path)) {
                        LOGGER.error("环境中静态资源信息不足，请完善环境配置信息。");
                        return false;
                    }
                }

                return true;
            }
        }
    }

    /**
     * Tries each comma-separated location in order and returns the first document that parses. A
     * DocumentException is logged and the next location is tried; null is returned when none
     * parses.
     */
    public static Document readXMLConf(String urls) {
        SAXReader reader = SAXReaderFactory.getSAXReader();
        String[] urlsArray = urls.split(",");
        String[] urlArray = urlsArray;
        int urlCount = urlsArray.length;

        for(int i = 0; i < urlCount; ++i) {
            String url = urlArray[i];
            if (StringUtils.isNotEmpty(url) && (url.startsWith("file://") || url.startsWith("file:\\\\"))) {
                url = url.replaceFirst("file://", "");
                url = url.replaceFirst("file:\\\\", "");
            }

            try {
                return reader.read(url);
            } catch (DocumentException e) {
                LOGGER.error(e.getMessage());
            }
        }

        return null;
    }

    public static PatchInfo getPatchInfo(Long envId, String path, String productNumber, String datacenterIds, Map<String, String> executeUnitMap) {
        return getPatchInfo((long)envId, path, productNumber, datacenterIds, executeUnitMap, null, null);
    }

    /**
     * Checks the environment and data centers first, then loads the patch document from the path,
     * or the default patch when the path is empty. The document must pass the format check against
     * "3.0". When pvMap4Verify is given, each product number from the parser must have product
     * info and a target version equal to the patch version; otherwise UpdateException is thrown.
     */
    public static PatchInfo getPatchInfo(long envId, String path, String productNumber, String datacenterIds, Map<String, String> executeUnitMap, List<String> customDmNames, Map<String, String> pvMap4Verify) {
        //升级前预校验环境信息
        Environment env = getEnv4Upgrade(envId);
        List<DataCenter> dataCenters = getDataCenters(envId, datacenterIds);
        DocPathValue docPath = StringUtils.isEmpty(path) ? PatchXmlUtil.getDefaultPatchDoc() : PatchXmlUtil.loadFileByPath(path);
        if (docPath == null) {
            ErrorCode error = new ErrorCode(String.valueOf(625), "解析补丁出错，升级功能不可用。");
            throw new KDException(error, new Object[0]);
        } else if (!PatchXmlUtil.checkPatchFormatVersion(docPath, "3.0")) {
            // These two values fill the two placeholders of the error message.
            Object[] params = new Object[]{"1.0", "3.0"};
            ErrorCode error = new ErrorCode(String.valueOf(625), String.format("当前MC无法支持此补丁包版本(当前MC版本：%s，支持的补丁包格式最大版本：%s)", params));
            throw new KDException(error, new Object[0]);
        } else {
            AbstractXmlParser parser = PatchXmlUtil.getXmlParser(docPath, productNumber, dataCenters, env, customDmNames);
            Map<String, ProductInfo> productInfo = parser.getProductInfo();
            Set<String> productNumbers = parser.getProductNumbers();
            if (Objects.nonNull(pvMap4Verify)) {
                Iterator<String> productNumberIterator = productNumbers.iterator();

                while(productNumberIterator.hasNext()) {
                    String pn = productNumberIterator.next();
                    ProductInfo info = productInfo.get(pn);
                    if (Objects.isNull(info)) {
                        throw new UpdateException(String.format("无法获取产品编码为[%s]的补丁信息", pn));
                    }

                    if (Objects.isNull(pvMap4Verify.get(pn))) {
                        throw new UpdateException(String.format("无法获取产品编码为[%s]的目标版本信息", pn));
                    }

                    String dstVersion = pvMap4Verify.get(pn);
                    if (!dstVersion.equals(info.getVersion())) {
                        throw new UpdateException(String.format("产品编码为[%s]版本信息不一致，升级目标版本[%s]，当前补丁版本[%s]", pn, dstVersion, info.getVersion()));
                    }
                }
            }

            // A KDException from the parser is rethrown unchanged, and any other exception is
            // logged and replaced by KDException 609. Callers therefore see only KDException from
            // this step.
            try {
                PatchInfo patchInfo = parser.getPatchInfo(envId, executeUnitMap);
                // For the MC self environment, the DM version is taken from the parser through
                // MCVersionUtils.
                if (CommonUtils.isMCEnv(envId)) {
                    patchInfo.setDmVersion(MCVersionUtils.getJarVersionByParser(parser));
                }

                return patchInfo;
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                if (e instanceof KDException) {
                    throw (KDException)e;
                } else {
                    ErrorCode error = new ErrorCode(String.valueOf(609), "解析补丁出错");
                    throw new KDException(error, new Object[0]);
                }
            }
        }
    }

    /**
     * Unlike the overload above, this one runs no environment, data center or format checks, and
     * it returns null when the parser fails, after logging the cause.
     */
    public static PatchInfo getPatchInfo(Environment environment, List<DataCenter> dataCenters, DocPathValue docPath, String product, Map<String, String> executeSteps) {
        AbstractXmlParser parser = PatchXmlUtil.getXmlParser(docPath, product, dataCenters, environment, null);
        PatchInfo patchInfo = null;

        try {
            patchInfo = parser.getPatchInfo(environment.getId(), executeSteps);
        } catch (Exception ex) {
            LOGGER.error("升级校验构造PatchInfo失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
        }

        return patchInfo;
    }

    public static PatchInfo getPatchInfo(long envId, List<String> urls, String version, String datacenterIds, String prodNum) {
        return getPatchInfo(envId, urls, version, datacenterIds, prodNum, false);
    }

    /**
     * Builds an in-memory Kdpkgs for a DM-only upgrade: one kdpkg and one app per URL, under a
     * single product numbered prodNum, with the product and every app forced. The result holds no
     * jars or static resources. The dms from getDms may be null when no data center receives a DM.
     */
    public static PatchInfo getPatchInfo(long envId, List<String> urls, String version, String datacenterIds, String prodNum, boolean isParallelUpgrade) {
        Environment env = getEnv4Upgrade(envId);
        List<DataCenter> dataCenters = getDataCenters(envId, datacenterIds);
        List<Jar> jarZips = new ArrayList(0);
        Map<String, Object> staticRs = new HashMap(0);
        // One id per URL. The list is read at the same index as urls, so it must hold at least
        // urls.size() entries.
        List<String> getIdRandom = Tools.getDistinctRandom(9, urls.size());
        Kdpkgs kdpkgs = new Kdpkgs();
        kdpkgs.setVer(version);
        kdpkgs.setIsv("kingdee");
        Set<Kdpkg> kdpkgSet = new HashSet(16);
        Set<Product> products = new HashSet(16);
        Product product = new Product();
        Set<App> apps = new HashSet(16);

        for(int i = 0; i < urls.size(); ++i) {
            String url = urls.get(i);
            String name = url.substring(url.lastIndexOf(47) + 1);
            Kdpkg kdpkg = new Kdpkg();
            kdpkg.setId(getIdRandom.get(i));
            // The md5 field is the current time in milliseconds followed by the id, not a digest
            // of the file.
            String md5Str = System.currentTimeMillis() + getIdRandom.get(i);
            kdpkg.setMd5(md5Str);
            kdpkg.setType("dm");
            kdpkg.setName(name);
            kdpkg.setSourcePath(url);
            kdpkgSet.add(kdpkg);
            App app = new App();
            app.setResource(getIdRandom.get(i));
            app.setVersion(version);
            app.setName(StringUtils.removeEnd(name, ".zip"));
            // Forcing both the app and the product makes each DM's isForce true in dmAnalysis, so
            // getDms includes it whatever version the data center records.
            app.setForce("true");
            apps.add(app);
        }

        kdpkgs.setKdpkg(kdpkgSet);
        product.setApp(apps);
        product.setForce(true);
        product.setName(prodNum);
        product.setNameCN("金蝶云苍穹平台-特殊");
        product.setVersion(version);
        products.add(product);
        kdpkgs.setProducts(products);
        List<DM> dmAnalysis = dmAnalysis(kdpkgs);
        Map<String, Object> dms = getDms(dmAnalysis, dataCenters, envId, isParallelUpgrade);
        Map<String, ProductInfo> prodInfoes = new HashMap(4);
        ProductInfo prodInfo = (new ProductInfo.Builder(prodNum, "金蝶云苍穹平台-特殊", version, "")).build();
        prodInfoes.put(prodNum, prodInfo);
        return new PatchInfo(jarZips, dms, staticRs, prodInfoes, "upgradeForDm", kdpkgs.getIsv(), false, true, env, dataCenters, version);
    }

    /**
     * Writes the gray app group and app ids onto the patch and onto its first product info. A
     * patch whose getFirstProductInfo returns null fails at the setter calls.
     */
    public static void injectGrayAppGroup(PatchInfo patchInfo, String appGroup, String appIds) {
        patchInfo.appGroup(appGroup);
        patchInfo.appIds(appIds);
        ProductInfo productInfo = patchInfo.getFirstProductInfo();
        productInfo.setAppIds(appIds);
        productInfo.setAppGroup(appGroup);
    }

    /**
     * Flattens the package tree into DM entries. For every product, every app and every
     * comma-separated resource id of the app, the kdpkg of type "dm" with that id becomes one DM
     * carrying the product, app and package fields. Resource ids with no matching dm kdpkg are
     * skipped.
     */
    private static List<DM> dmAnalysis(Kdpkgs kdpkgs) {
        List<DM> res = new LinkedList();
        String isv = kdpkgs.getIsv();
        Iterator<Product> productIterator = kdpkgs.getProducts().iterator();

        while(productIterator.hasNext()) {
            Product product = productIterator.next();
            String productNum = product.getName();
            String productName = product.getNameCN();
            String productVer = product.getVersion();
            boolean productForce = product.isForce();
            String language = PatchXmlUtil.getLanguage(product);
            Iterator<App> appIterator = product.getApp().iterator();

            while(appIterator.hasNext()) {
                App app = appIterator.next();
                String appVersion = app.getVersion();
                String appIds = app.getAppIds();
                String appName = app.getName();
                String appForce = app.getForce();

                for(String resourceId : app.getResource().split(",")) {
                    Kdpkg kdpkg = PatchXmlUtil.getKdpkg(kdpkgs.getKdpkg(), resourceId, "dm");
                    if (!Objects.isNull(kdpkg)) {
                        String kdpkgName = kdpkg.getName();
                        String secret = PatchXmlUtil.getSecret(kdpkg);
                        String sourcePath = PatchXmlUtil.getSourcePath(kdpkg);
                        // A DM is forced only when the product is forced and the app's force
                        // string also parses as true; "TRUE" counts, "yes" does not.
                        DM dm = DM.create().isv(isv).productNumber(productNum).productName(productName).productVersion(productVer).ver(appVersion).appIds(appIds).appName(appName).isForce(productForce && Boolean.parseBoolean(appForce)).secret(secret).dmUrl(sourcePath).name(kdpkgName).language(language).build();
                        res.add(dm);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Groups DMs per data center. Returns null when dataCenters is null or when no data center
     * receives any DM. Otherwise returns a map with the total URL count ("dm_count"),
     * per-data-center counts keyed by the center id as a string ("dc_dms"), and a list of
     * per-data-center entries ("dms").
     */
    private static Map<String, Object> getDms(List<DM> dmAnalysis, List<DataCenter> dataCenters, Long envId, boolean isParallelUpgrade) {
        if (dataCenters == null) {
            return null;
        } else {
            int dmCount = 0;
            Map<String, Integer> dcsDmCount = new HashMap();
            ArrayList<HashMap<String, Object>> dms = new ArrayList();
            DMComparator dmComparator = DMComparatorFactory.comparator(envId, isParallelUpgrade);
            Iterator<DataCenter> dataCenterIterator = dataCenters.iterator();

            while(dataCenterIterator.hasNext()) {
                DataCenter dataCenter = dataCenterIterator.next();
                Map<String, String> oldVersions = dataCenter.getVersions();
                // A recent version recorded for the DM upgrade product in this data center
                // replaces the version of every DM selected below.
                String version = VersionRecordService.getRecentVersion(dataCenter.getCenterId(), "cosmic_dm_upgrade");
                int dcDmCount = 0;
                List<List<DM>> dcDms = new ArrayList();
                HashSet<String> apps = new HashSet();
                List<DM> segDms = new ArrayList();
                Iterator<DM> dmIterator = dmAnalysis.iterator();

                while(dmIterator.hasNext()) {
                    DM dmm = dmIterator.next();
                    DM dm = dmm.copy();
                    String productNumber = dm.getProductNumber();
                    int compare;
                    // A product with no recorded version counts as newer (compare = 1). A DM is
                    // kept when its version compares as 1 or 0 against the recorded one, or when
                    // it is forced. Example: recorded "1.2" with DM "1.1" is dropped unless
                    // forced.
                    if (oldVersions != null && !StringUtils.isEmpty(oldVersions.get(productNumber))) {
                        String oldVersion = oldVersions.get(productNumber);
                        compare = Tools.compareVersion(dm.getVer(), oldVersion);
                    } else {
                        compare = 1;
                    }

                    if (compare == 1 || compare == 0 || dm.isForce()) {
                        String dmUrlStr = dm.getDmUrl();
                        String appIds = dm.getAppIds();
                        // DMs without a URL are never counted or kept. Counts are per URL, so a DM
                        // with "a.zip,b.zip" adds 2 to both counters.
                        if (org.apache.commons.lang.StringUtils.isNotEmpty(dmUrlStr)) {
                            if (kd.bos.util.StringUtils.isNotEmpty(appIds)) {
                                apps.addAll(Arrays.asList(appIds.split(",")));
                            }

                            String[] dmUrlArr = dmUrlStr.split(",");
                            dcDmCount += dmUrlArr.length;
                            dmCount += dmUrlArr.length;
                            if (StringUtils.isNotEmpty(version)) {
                                dm.setVer(version);
                            }

                            segDms.add(dm);
                        }
                    }
                }

                // After filtering by the data center's versions, the comparator from
                // DMComparatorFactory splits the DMs into ordered groups, stored as a list of
                // lists.
                if (!segDms.isEmpty()) {
                    DMFilter.byDCVersion(segDms, dataCenter.getVersions());
                    dcDms = dmComparator.oderDcDms(segDms);
                }

                // Inclusion and the per-data-center count use dcDmCount, which is gathered before
                // DMFilter runs; the grouped lists are stored as the comparator produced them.
                if (dcDmCount > 0) {
                    HashMap<String, Object> temp = new HashMap();
                    temp.put("datacenter", dataCenter);
                    temp.put("dms", dcDms);
                    temp.put("apps", apps);
                    dms.add(temp);
                    dcsDmCount.put(String.valueOf(dataCenter.getCenterId()), dcDmCount);
                }
            }

            if (dms.isEmpty()) {
                return null;
            }

            HashMap<String, Object> result = new HashMap();
            result.put("dm_count", dmCount);
            result.put("dc_dms", dcsDmCount);
            result.put("dms", dms);
            return result;
        }
    }

    /**
     * Builds the MC self environment from local settings and returns null when "configUrl" is
     * empty, which getEnv4Upgrade reports as a missing environment. The ZK address and root path
     * come from that URL and the cloud platform is off. Cluster and product versions are fixed at
     * "1.0" for the two listed products.
     */
    private static Environment getMCSelfEnv() {
        Environment env = new Environment();
        env.setId(Constants.MC_SELF_ENV_ID);
        String zkUrl = Tools.getValue("configUrl");
        if (StringUtils.isEmpty(zkUrl)) {
            return null;
        } else {
            env.setService_url("127.0.0.1:8080/ierp");
            env.setEnvNumber(Tools.getValue("clusterName"));
            env.setName("MC自身环境");
            env.setZkurl(ZKFactory.getZkAddress(zkUrl));
            env.setZkrootpath(ZKFactory.getZkRootPath(zkUrl));
            env.setIsusekdcloud(false);
            HashMap<String, String> environmentVersions = new HashMap();
            environmentVersions.put("cosmic_mc", "1.0");
            environmentVersions.put("cosmic_bos", "1.0");
            env.setClusterVersions(environmentVersions);
            HashMap<String, String> productVersions = new HashMap();
            productVersions.put("cosmic_mc", "1.0");
            productVersions.put("cosmic_bos", "1.0");
            env.setProductVersions(productVersions);
            // Machines are needed only when no MC nginx server is deployed, which matches
            // checkEnvInfo4Upgrade, since it checks machines only in that case. getMCSelfMachine
            // throws if they are not configured.
            if (!UploadUtils.isDeployMCNginxServer()) {
                Machine appstoreMachine = getMCSelfMachine("mcappstoremachine");
                env.setAppstore_machine(appstoreMachine);
                Machine rsMachine = getMCSelfMachine("mcstaticresourcemachine");
                env.setStatic_rs_machine(rsMachine);
            }

            env.setAppstore_machine_url(Tools.getValue("APPSTORE_URL"));
            env.setAppstore_machine_path(SelfConfService.getMCAppstorePath());
            env.setStatic_rs_machine_path(SelfConfService.getMCStaticRSPath());
            return env;
        }
    }

    /**
     * Reads the machine id stored under the given key in MC self configuration. An empty id or an
     * unknown machine raises KDException 619, and a non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    private static Machine getMCSelfMachine(String machineKey) {
        String machineId = SelfConfService.getMCSelfConf(machineKey);
        if (StringUtil.isEmpty(machineId)) {
            ErrorCode error = new ErrorCode(String.valueOf(619), "请配置MC自升级相关信息([系统管理]->[管理中心配置]->[MC自升级配置])");
            throw new KDException(error, new Object[0]);
        } else {
            Machine machine = MachineService.getMachineById(Long.parseLong(machineId));
            if (Objects.isNull(machine)) {
                ErrorCode error = new ErrorCode(String.valueOf(619), "无法获取部分机器信息，请检查机器信息配置");
                throw new KDException(error, new Object[0]);
            } else {
                return machine;
            }
        }
    }

    /**
     * The single data center used for MC self upgrades. It has the fixed MC self data center id
     * and the same "1.0" versions as getMCSelfEnv, so getDms compares DM versions against "1.0".
     */
    private static List<DataCenter> getMCSelfDataCenter() {
        List<DataCenter> res = new ArrayList();
        Map<String, String> versions = new HashMap();
        versions.put("cosmic_mc", "1.0");
        versions.put("cosmic_bos", "1.0");
        DataCenter dataCenter = new DataCenter();
        dataCenter.setCode("mc-self-dataCenter");
        dataCenter.setVersions(versions);
        dataCenter.setCenterId(Constants.MC_SELF_DATACENTER_ID);
        res.add(dataCenter);
        return res;
    }

    /**
     * Lists every patch found in the configured patch warehouse as a JSON summary for selection. A
     * patch whose parser yields no products is left out. Any exception while reading one patch is
     * logged and only that patch is skipped, so one unreadable patch does not hide the rest.
     */
    public static List<JSONObject> getAllPatchInfo(long envId) {
        Environment environment = getEnv4Upgrade(envId);
        List<JSONObject> result = new ArrayList();
        String patchWarehousePath = SelfConfService.getPatchWarehousePath();
        boolean isWindows = Tools.isWindowsLoaclPath(patchWarehousePath);
        List<DocPathValue> patches = PatchXmlUtil.parseReleaseList(isWindows, patchWarehousePath);
        if (patches.isEmpty()) {
            return result;
        } else {
            Iterator<DocPathValue> patchIterator = patches.iterator();

            while(patchIterator.hasNext()) {
                DocPathValue docPathValue = patchIterator.next();

                try {
                    AbstractXmlParser parser = PatchXmlUtil.getXmlParser(docPathValue, null, null, environment);
                    Map<String, ProductInfo> products = parser.getProductInfo();
                    if (!MapUtils.isEmpty(products)) {
                        boolean isStandard = parser.isStandard();
                        Date modifyTime = docPathValue.getModifyTime();
                        String path = docPathValue.getPath();
                        String isv = parser.getIsv();
                        String type = isStandard ? "标准" : "非标";
                        String patchDesc = parser.getPatchDescription();
                        String descContent = parser.getDescContent();
                        String releaseTime = parser.getDescReleaseTime();
                        boolean patchIsNeedUpgrade = parser.isNeedUpgrade(products);
                        // A patch is marked as the default choice only when it is standard and its
                        // path ends with "latest".
                        boolean isDefault = isStandard && docPathValue.getPath().endsWith("latest");
                        String displayName = parser.getDisplayName();
                        String patchSeparator = "|";
                        List<String> patchNames = new ArrayList();
                        List<String> patchVersions = new ArrayList();
                        List<String> patchProducts = new ArrayList();
                        // A standard patch with exactly two products is shown in a fixed order,
                        // platform then business, by reading the two fixed product keys. If either
                        // key is absent, the resulting exception is caught below and the patch is
                        // skipped.
                        if (isStandard && products.size() == 2) {
                            patchNames.add("金蝶云苍穹平台");
                            patchNames.add("业务");
                            patchVersions.add(products.get("cosmic_bos").getVersion());
                            patchVersions.add(products.get("cosmic_biz").getVersion());
                            patchProducts.add("cosmic_bos");
                            patchProducts.add("cosmic_biz");
                        } else {
                            Iterator<Entry<String, ProductInfo>> entryIterator = products.entrySet().iterator();

                            while(entryIterator.hasNext()) {
                                Entry<String, ProductInfo> entry = entryIterator.next();
                                ProductInfo productInfo = entry.getValue();
                                patchNames.add(productInfo.getName());
                                patchVersions.add(productInfo.getVersion());
                                patchProducts.add(entry.getKey());
                            }
                        }

                        // The display name wins; otherwise versions are joined with "|", so
                        // versions "5.0.1" and "5.0.2" give "5.0.1|5.0.2". The products and name
                        // fields are joined the same way and stay aligned by position.
                        String ver = StringUtils.isNotEmpty(displayName) ? displayName : String.join(patchSeparator, patchVersions);
                        JSONObject obj = new JSONObject();
                        obj.put("path", path);
                        obj.put("products", String.join(patchSeparator, patchProducts));
                        obj.put("name", String.join(patchSeparator, patchNames));
                        obj.put("ver", ver);
                        obj.put("isv", isv);
                        obj.put("type", type);
                        obj.put("isDefault", isDefault);
                        obj.put("desc", patchDesc);
                        obj.put("descContent", descContent);
                        obj.put("modifyTime", modifyTime);
                        obj.put("releaseTime", releaseTime);
                        obj.put("needUpgrade", patchIsNeedUpgrade);
                        result.add(obj);
                    }
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }

            return result;
        }
    }

    /**
     * The four SEP list readers share PatchXmlUtil.parseSepReleaseList. They differ only in the
     * release file URL and the type tag: "" here, then "emergency", "sepLang" and "sp".
     */
    public static List<JSONObject> getSepPatchInfo(JSONObject dcVersions) {
        return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getSepReleaseFileUrl(), dcVersions, "");
    }

    public static List<JSONObject> getEmePatchInfo(JSONObject dcVersions) {
        return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getEmerSepReleaseFileUrl(), dcVersions, "emergency");
    }

    public static List<JSONObject> getLangPatchInfo(JSONObject dcVersions) {
        return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getLangSepReleaseFileUrl(), dcVersions, "sepLang");
    }

    public static List<JSONObject> getSpPatchInfo(JSONObject dcVersions) {
        return PatchXmlUtil.parseSepReleaseList(PatchXmlUtil.getSpSepReleaseFileUrl(), dcVersions, "sp");
    }

    /**
     * The system property wins over the environment variable of the same name, and with neither
     * set the answer is false. Boolean.parseBoolean makes only "true", in any case, enable
     * unzipping.
     */
    public static boolean isUnzip() {
        String isUnzip = System.getProperty("is_unzip_dm_before_upgrade");
        if (StringUtils.isEmpty(isUnzip)) {
            isUnzip = System.getenv("is_unzip_dm_before_upgrade");
        }

        if (StringUtils.isEmpty(isUnzip)) {
            isUnzip = String.valueOf(false);
        }

        return Boolean.parseBoolean(isUnzip);
    }

    /**
     * Formats a byte count as whole kilobytes, rounded down, with a comma every three digits.
     * Below 1024 bytes the result is "<1".
     */
    public static String getFileSizeKB(long size) {
        if (size < 1024L) {
            return "<1";
        } else {
            BigDecimal bigSize = new BigDecimal(size);
            int kbSize = bigSize.divide(new BigDecimal(1024), RoundingMode.DOWN).intValue();
            String kb = String.valueOf(kbSize);
            // Grouping works on the reversed digits. Example: 1,234,567,890 bytes is 1205632 KB,
            // reversed to "2365021", grouped as "236", "502", "1", joined as "236,502,1" and
            // reversed back to "1,205,632".
            String kbReverse = StringUtils.reverse(kb);
            char[] chars = kbReverse.toCharArray();
            int len = chars.length;
            List<String> nums = new ArrayList();
            StringBuilder num = new StringBuilder();

            for(int i = 0; i < len; ++i) {
                num.append(chars[i]);
                if ((i + 1) % 3 == 0) {
                    nums.add(num.toString());
                    num = new StringBuilder();
                }
            }

            if (num.length() > 0) {
                nums.add(num.toString());
            }

            return StringUtils.reverse(String.join(",", nums));
        }
    }

    /**
     * The newest status log of the environment by creation time, or null when it has none.
     */
    public static String getUpgradeData(long envId) {
        DynamicObjectCollection col = QueryServiceHelper.query("mc_upgrade_status", "id, statuslog", new QFilter[]{new QFilter("envid", "=", envId)}, "createtime desc", 1);
        return !col.isEmpty() ? ((DynamicObject)col.get(0)).getString("statuslog") : null;
    }

    /**
     * String.valueOf turns a missing option into "null", which parses as false, so an unset option
     * means failed segments are not ignored.
     */
    public static boolean isIgnoreSegFailed(long clusterId) {
        String ignoreFailed = String.valueOf(EnvironmentService.getUpgradeOption("ignore_failed", clusterId));
        return Boolean.parseBoolean(ignoreFailed);
    }

    /**
     * Returns true when the value contains at least one of the listed ASCII or full-width
     * punctuation characters. Example: "dm.a" gives true, while "dm_a,dm-b" gives false because
     * the underscore, hyphen and ASCII comma are not listed.
     */
    public static boolean checkDmPriorityFormat(String value) {
        String regex = "[`~!@#$%^&*()+=|{}':;\\[\\].<>/?！￥…（）—【】‘；：”“’。，、？]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);
        return matcher.find();
    }

    @Deprecated
    public static boolean isDisableRebuild(long clusterId) {
        // A missing setting parses as false.
        return Boolean.parseBoolean(EnvironmentService.getClusterAdvanceCfg(clusterId, "mc.upgrade.disablerebuild"));
    }

    public static boolean isSplitDCUpdate(long clusterId) {
        // An unset option parses as false, so data center upgrades are not split unless the option
        // is set to "true".
        return Boolean.parseBoolean(EnvironmentService.getClusterAdvanceCfg(clusterId, "mc.upgrade.splitdcupgrade"));
    }

    /**
     * Returns "" when "success" is false, and the "taskid" from "data" otherwise. Unparsable text,
     * a missing success flag or missing data all end in the catch, which logs and throws
     * UpdateException carrying the response.
     */
    public static String parseBADCUpgradeTaskId(String response) {
        try {
            JSONObject obj = JSON.parseObject(response);
            if (!obj.getBoolean("success")) {
                return "";
            } else {
                JSONObject data = obj.getJSONObject("data");
                LOGGER.info(String.format("type:u resp -> %s", response));
                return data.getString("taskid");
            }
        } catch (Exception e) {
            LOGGER.info(String.format("尝试获取数据中心升级前后接口taskid失败，response = %s", response));
            throw new UpdateException(String.format("尝试获取数据中心升级前后接口taskid失败，response = %s", response), e);
        }
    }

    public static long parseUpdateId(JSONObject statusLog) {
        return statusLog.getLong("updateId");
    }

    /**
     * Collects, in segment order, the process codes from the "info" array that
     * isDatacenterUpgradeSegment accepts; all other segments are left out.
     */
    public static List<String> parseProcessCode(JSONObject statusLog) {
        List<String> res = new ArrayList();
        JSONArray segments = statusLog.getJSONArray("info");
        Iterator<Object> segmentIterator = segments.iterator();

        while(segmentIterator.hasNext()) {
            Object o = segmentIterator.next();
            JSONObject segment = (JSONObject)o;
            String processCode = segment.getString("processCode");
            if (isDatacenterUpgradeSegment(processCode)) {
                res.add(processCode);
            }
        }

        return res;
    }

    /**
     * Four process codes count as data center segments: data center update, metadata rebuild,
     * metadata schema update and preset data update.
     */
    public static boolean isDatacenterUpgradeSegment(String processCode) {
        return ProcessCode.DATACNETER_UPDATE.getProcessCode().equals(processCode) || ProcessCode.REBUILD_METADATA.getProcessCode().equals(processCode) || ProcessCode.METE_SCHEMA_UPDATE.getProcessCode().equals(processCode) || ProcessCode.PRE_INS_DATA_UPDATE.getProcessCode().equals(processCode);
    }

    /**
     * Returns false when no status log exists or when any segment in "info" has the FAILED status,
     * and true otherwise, including when "info" is empty. The loop stops at the first failed
     * segment.
     */
    public static boolean isAllSegSuccess(Long updateId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        if (Objects.isNull(statusLog)) {
            return false;
        } else {
            JSONArray info = statusLog.getJSONArray("info");
            Iterator<Object> segIterator = info.iterator();

            JSONObject seg;
            do {
                if (!segIterator.hasNext()) {
                    return true;
                }

                Object o = segIterator.next();
                seg = (JSONObject)o;
            } while(!UpgradeStatus.FAILED.getStatus().equals(seg.getString("status")));

            return false;
        }
    }

    /**
     * Turns SEP patch identifiers into directory paths and delegates to createNewSepPatchInfo.
     * Example: with '/' as the separator, identifier "a#__b" becomes formatRootSign(rootSign) +
     * "/a/b/".
     */
    public static PatchInfo createSepPatchInfo(List<String> selectedSepPatch, Environment environment, List<DataCenter> dataCenters, String rootSign, boolean isIgnorePatchValidate) {
        List<String> paths = new ArrayList(selectedSepPatch.size());
        Iterator<String> sepPatchIterator = selectedSepPatch.iterator();

        while(sepPatchIterator.hasNext()) {
            String sepPatch = sepPatchIterator.next();
            String replace = sepPatch.replace("#__", File.separator);
            String relativePath = formatRootSign(rootSign) + File.separatorChar + replace + File.separatorChar;
            paths.add(relativePath);
        }

        return createNewSepPatchInfo(paths, environment, dataCenters, rootSign, isIgnorePatchValidate);
    }

    /**
     * Loads a KdpkgsV2 for each path, skipping paths that cannot be loaded, and merges jars,
     * remove items, DMs and static resources into one SEP PatchInfo. Unless isIgnorePatchValidate
     * is set, version support, minimum dependency versions and the need to upgrade are checked
     * before building. The dependency check throws UpdateException on any mismatch.
     */
    public static PatchInfo createNewSepPatchInfo(List<String> paths, Environment environment, List<DataCenter> dataCenters, String rootSign, boolean isIgnorePatchValidate) {
        List<Jar> jarZips = new ArrayList();
        HashMap<String, ProductInfo> productInfoMap = new HashMap();
        String maxVer = "2.0";
        Map<String, KdpkgsV2> pathKdpkgsMap = new HashMap(paths.size());
        List<KdpkgsV2> v2List = new ArrayList(paths.size());
        Iterator<String> pathIterator = paths.iterator();

        while(pathIterator.hasNext()) {
            String path = pathIterator.next();
            KdpkgsV2 sepKdPkg = PatchXmlUtil.getSepKdpkgs(path);
            if (!Objects.isNull(sepKdPkg)) {
                // The PatchInfo version is the highest package version seen, starting from "2.0":
                // packages "2.1" and "3.0" give "3.0", while a lone "1.5" leaves "2.0".
                maxVer = Tools.compareVersion(sepKdPkg.getVer(), maxVer) > 0 ? sepKdPkg.getVer() : maxVer;
                v2List.add(sepKdPkg);
                pathKdpkgsMap.put(path, sepKdPkg);
                jarZips.addAll(SepKdpkgsUtils.parseJar(sepKdPkg, path));
                String productName = sepKdPkg.getProduct().getName();
                ProductInfo productModel = genProductInfo(sepKdPkg, environment.getProductVersions());
                // Product info is keyed by product name, so a later package of the same product
                // replaces the earlier entry, while the path map keeps both.
                productInfoMap.put(productName, productModel);
            }
        }

        List<RemoveItem> removeItems = SepKdpkgsUtils.parseRemoveItems(pathKdpkgsMap.values());
        Map<String, Object> dmZips = SepKdpkgsUtils.parseDm(environment.getId(), pathKdpkgsMap, dataCenters);
        Map<String, Object> staticRs = SepKdpkgsUtils.parseStaticRs(pathKdpkgsMap, environment);
        if (!isIgnorePatchValidate) {
            SepKdpkgsUtils.supportSepVersionCheck(v2List);
            SepVersionComparator comparator = new SepVersionComparator(v2List, dataCenters);
            checkMiniDependVersion(comparator);
            SepKdpkgsUtils.isIncludeNeedUpgradeInfo(jarZips, dmZips, staticRs);
        }

        PatchInfo patchInfo = new PatchInfo(jarZips, dmZips, staticRs, productInfoMap, null, "kingdee", true, true, environment, dataCenters, maxVer);
        patchInfo.setSep(true);
        patchInfo.setRemoveItems(removeItems);
        return patchInfo;
    }

    public static ProductInfo genProductInfo(KdpkgsV2 kdpkgsV2, Map<String, String> envProductVer) {
        return (new ProductInfo.Builder(kdpkgsV2, envProductVer)).build();
    }

    /**
     * Same merge as createNewSepPatchInfo, but on the paths as given. Here only the dependency
     * check can be skipped, and it runs before DM and static resource parsing. The upgrade-need
     * check always runs, and no version support check is made.
     */
    public static PatchInfo createSepPatchInfo(List<String> sepPatches, Environment environment, List<DataCenter> dataCenters, boolean ignoredDepend) {
        List<Jar> jarZips = new LinkedList();
        HashMap<String, ProductInfo> productInfoMap = new HashMap();
        String maxVer = "2.0";
        Map<String, KdpkgsV2> pathKdpkgsMap = new HashMap(sepPatches.size());
        List<KdpkgsV2> v2List = new ArrayList(sepPatches.size());
        Iterator<String> sepPatchIterator = sepPatches.iterator();

        while(sepPatchIterator.hasNext()) {
            String sepPatch = sepPatchIterator.next();
            KdpkgsV2 sepKdpkgs = PatchXmlUtil.getSepKdpkgs(sepPatch);
            if (!Objects.isNull(sepKdpkgs)) {
                maxVer = Tools.compareVersion(sepKdpkgs.getVer(), maxVer) > 0 ? sepKdpkgs.getVer() : maxVer;
                v2List.add(sepKdpkgs);
                pathKdpkgsMap.put(sepPatch, sepKdpkgs);
                jarZips.addAll(SepKdpkgsUtils.parseJar(sepKdpkgs, sepPatch));
                String productName = sepKdpkgs.getProduct().getName();
                ProductInfo productModel = genProductInfo(sepKdpkgs, environment.getProductVersions());
                productInfoMap.put(productName, productModel);
            }
        }

        if (!ignoredDepend) {
            SepVersionComparator comparator = new SepVersionComparator(v2List, dataCenters);
            checkMiniDependVersion(comparator);
        }

        List<RemoveItem> removeItems = SepKdpkgsUtils.parseRemoveItems(pathKdpkgsMap.values());
        Map<String, Object> dmZips = SepKdpkgsUtils.parseDm(environment.getId(), pathKdpkgsMap, dataCenters);
        Map<String, Object> staticRs = SepKdpkgsUtils.parseStaticRs(pathKdpkgsMap, environment);
        SepKdpkgsUtils.isIncludeNeedUpgradeInfo(jarZips, dmZips, staticRs);
        PatchInfo patchInfo = new PatchInfo(jarZips, dmZips, staticRs, productInfoMap, null, "kingdee", true, true, environment, dataCenters, maxVer);
        patchInfo.setSep(true);
        patchInfo.setRemoveItems(removeItems);
        return patchInfo;
    }

    /**
     * An empty root sign yields the bare root directory name; otherwise the root sign comes first,
     * joined by the platform file separator.
     */
    private static String formatRootSign(String rootSign) {
        return StringUtils.isEmpty(rootSign) ? "kingdee" : rootSign + File.separatorChar + "kingdee";
    }

    /**
     * Takes the missing dependency versions per data center id from the comparator; an empty
     * result returns quietly. On any mismatch, it writes one operation log entry listing each data
     * center name with its missing products, then throws UpdateException naming those data
     * centers.
     */
    private static void checkMiniDependVersion(SepVersionComparator comparator) {
        Map<Long, Map<String, String>> misMatchVersion = comparator.checkMiniDependVersion();
        if (!misMatchVersion.isEmpty()) {
            Set<Long> misMatchIds = misMatchVersion.keySet();
            List<Long> idList = new ArrayList(misMatchIds);
            StringBuilder logCnt = new StringBuilder();
            Iterator<Entry<Long, Map<String, String>>> entryIterator = misMatchVersion.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Entry<Long, Map<String, String>> entry = entryIterator.next();
                Long dcId = entry.getKey();
                String dcName = DataCenterService.getDCName(dcId);
                logCnt.append("数据中心：").append(dcName).append(", 缺少依赖版本：").append("\n\r").append(parseProduct(entry.getValue())).append("\n\r");
            }

            Tools.addLog("mc_update_choice", "升级", logCnt.toString());
            throw new UpdateException(String.format("存在不满足升级版本依赖的数据中心%s，详细依赖版本请查看操作日志。", DataCenterService.getDCNames(idList)));
        }
    }

    /**
     * Formats each product and version pair and joins the pairs with two spaces, in the map's
     * iteration order.
     */
    private static String parseProduct(Map<String, String> depends) {
        return depends.entrySet().stream().map((entry) -> {
            return String.format("产品名:%s  依赖版本: %s", entry.getKey(), entry.getValue());
        }).collect(Collectors.joining("  "));
    }

    /**
     * As with isIgnoreSegFailed, an unset option becomes "null" and reads as false.
     */
    public static boolean isExecJarVerify(long clusterId) {
        String jarVerify = String.valueOf(EnvironmentService.getUpgradeOption("jar_verify", clusterId));
        return Boolean.parseBoolean(jarVerify);
    }

    /**
     * A missing key reads as false here, unlike getUpgradeConf, which fills a missing metadata key
     * with "true".
     */
    public static boolean isExecMetadata(long clusterId) {
        return Boolean.parseBoolean(EnvironmentService.getClusterAdvanceCfg(clusterId, "mc.upgrade.metadata"));
    }

    /**
     * Maps every UPGRADE_CONFIGS key to "false". This gives a full set, so getUpgradeConf's
     * defaults never apply when the map is passed as executeUnitMap.
     */
    private static Map<String, String> upgradeConfTemplate() {
        return Arrays.stream(UPGRADE_CONFIGS).collect(Collectors.toMap((k) -> {
            return k;
        }, (v) -> {
            return "false";
        }));
    }

    /**
     * Gray upgrades run only the data center and metadata steps; the other four keys stay "false".
     */
    public static Map<String, String> grayExecuteUnitMap() {
        Map<String, String> map = upgradeConfTemplate();
        map.put("mc.upgrade.datacenter", "true");
        map.put("mc.upgrade.metadata", "true");
        return map;
    }

    /**
     * Copies the map into an Object-valued map, the type getUpgradeConf accepts for
     * executeUnitMap.
     */
    public static Map<String, Object> grayExecuteUnitMap0() {
        Map<String, String> map = grayExecuteUnitMap();
        return new HashMap(map);
    }

    /**
     * Loads the status log by update id; a missing log reaches the null check of the overload
     * below.
     */
    public static void showUpgradeProgress(IFormView view, long updateId) {
        JSONObject statusLog = UpdateService.getStatusLog(updateId);
        showUpgradeProgress(view, statusLog);
    }

    /**
     * Opens the upgrade detail form as a modal, passing the whole status log plus its update id
     * and environment id. A null log shows an error notification instead.
     */
    public static void showUpgradeProgress(IFormView view, JSONObject statusLog) {
        if (Objects.isNull(statusLog)) {
            view.showErrorNotification("无法获取此次升级的状态信息，可能相关日志已被删除");
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("mc_upgradedetail");
            showParameter.setCustomParam("status", statusLog);
            showParameter.setCustomParam("updateId", statusLog.get("updateId"));
            showParameter.setCustomParam("envId", statusLog.get("envId"));
            view.showForm(showParameter);
        }
    }

    /**
     * Like the view overload, but takes the environment id from the argument. It also registers
     * "upgradeCloseCallback" on the plugin so the plugin is called back when the form closes.
     */
    public static void showUpgradeProgress(AbstractFormPlugin plugin, long envId, JSONObject status) {
        if (Objects.isNull(status)) {
            plugin.getView().showErrorNotification(String.format("集群[%s]当前升级记录不存在", envId));
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("mc_upgradedetail");
            showParameter.setCustomParam("status", status);
            showParameter.setCustomParam("updateId", Objects.requireNonNull(status).getLong("updateId"));
            showParameter.setCustomParam("envId", envId);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "upgradeCloseCallback"));
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the gray upgrade form as a modal, passing the environment id as a string together with
     * the gray upgrade type code.
     */
    public static void showGrayUpgrade(AbstractFormPlugin plugin, long envId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_grayupgrade");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("envId", String.valueOf(envId));
        parameter.setCustomParam("upgradeType", UpgradeType.GRAY.getCode());
        plugin.getView().showForm(parameter);
    }

    public static Long getEnvIdByUpdateId(long updateId) {
        return UpdateService.getEnvId(updateId);
    }

    /**
     * Marks patches that contain the translation product as not needing an upgrade when their
     * version differs from the environment's business version. containsValue compares whole
     * values, so it matches only when some field equals exactly the checked product key, for
     * example the products field of a single-product patch.
     */
    public static List<JSONObject> getUpgradeAllVersion(Long envId) {
        List<JSONObject> allVersion = getAllPatchInfo(envId);
        String bizVer = EnvironmentService.getEnvBizVersion(envId);
        Iterator<JSONObject> versionIterator = allVersion.iterator();

        while(versionIterator.hasNext()) {
            JSONObject allVer = versionIterator.next();
            if (allVer.containsValue("cosmic_trans")) {
                String transVer = allVer.getString("ver");
                // With no business version recorded, needUpgrade keeps the value computed by
                // getAllPatchInfo.
                if (bizVer != null && !StringUtil.isEmpty(bizVer) && !transVer.equals(bizVer)) {
                    allVer.put("needUpgrade", false);
                }
            }
        }

        return allVersion;
    }

    /**
     * Force-releases the cluster's upgrade lock only if lock info exists; the key format matches
     * the one isSelfUpdating checks.
     */
    public static void unLockCluster(long envId) {
        String key = "bos/mc/upgrade-lock-" + envId;
        if (DLock.getLockInfo(key) != null) {
            DLock.forceUnlock(new String[]{key});
        }

    }
}
