/*
 * Builds one environment's full configuration set, publishes it to ZooKeeper, and then deletes
 * nodes the publish no longer covers. The constructors load the environment's override values, its
 * tenant list and ids, the default node paths and the set of protected key suffixes, and they
 * clear the deploy cache. deployToZookeeper builds a tree from the common config table and merges
 * the overrides into leaf values. It folds leaves under ".properties" parents into one multi-line
 * node and adds tenant, environment type, per-tenant data center and encrypted data-key nodes. It
 * then diffs all of these against the existing children of the env config path, writing new or
 * changed entries. After the gray-upgrade, language and monitor pushes, old entries left unmatched
 * are deleted unless they end with a protected suffix.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.WelkinLoginUtil;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.tenant.TenantConfigBatchSender;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upgrade.gray.GrayStrategyProcessor;
import kd.bos.mc.upgrade.gray.GrayingAppGroupProcessor;
import kd.bos.mc.upgrade.gray.MainAppGroupUtil;
import kd.bos.mc.upgrade.gray.PreMainAppGroupProcessor;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;

public class ZookeeperDeployHelper {

    private final static Logger log = LoggerBuilder.gotLogger(ZookeeperDeployHelper.class);

    /**
     * Node paths from CommonConfService; added to customKeys so that stale nodes ending with one
     * of them survive removeDirtyConf.
     */
    private List<String> defaultPath;

    private DefaultZookeeperSender zookeeperSender;

    /**
     * Maps a confproperty id to its override value, already trimmed, with a null or empty value
     * stored as "".
     */
    private Map<String, String> envInheritConfigs;

    private String envNum;

    private long envId;

    /**
     * Never null after initialize: a null tenant lookup becomes an empty array.
     */
    private JSONArray tenantsInfo;

    /**
     * Tenant ids parsed from tenantsInfo; they drive the DB config batch, the tenant custom params
     * and the data-key query.
     */
    private Set<Long> tenantIds;

    /**
     * Key suffixes that protect an existing ZooKeeper node from deletion in removeDirtyConf.
     */
    private Set<String> customKeys;

    /**
     * Uses the caller's override rows instead of loading the cluster configs for the sender's
     * environment.
     */
    public ZookeeperDeployHelper(DefaultZookeeperSender defaultZookeeperSender, DynamicObjectCollection envInheritConfigsObj) {
        this.zookeeperSender = defaultZookeeperSender;
        envInheritConfigs = parseEnvInheritConfigs(envInheritConfigsObj);
        initialize();

    }

    public ZookeeperDeployHelper(DefaultZookeeperSender defaultZookeeperSender) {
        this.zookeeperSender = defaultZookeeperSender;
        // Loads the override rows by the sender's environment number, so the sender must already
        // know its environment.
        DynamicObjectCollection envInheritConfigsObj = EnvironmentService.getClusterConfigs(zookeeperSender.getEnvNum());
        envInheritConfigs = parseEnvInheritConfigs(envInheritConfigsObj);
        initialize();
    }

    /**
     * Order matters: tenantsInfo must be filled before filterTenantIds, and both tenantIds and
     * defaultPath must be set before setCustomKeys reads them.
     */
    private void initialize() {
        envId = zookeeperSender.getEnvId();
        envNum = zookeeperSender.getEnvNum();
        this.tenantsInfo = Optional.ofNullable(WelkinLoginUtil.getTenantListByEnvrionmentNumber(envNum)).orElseGet(JSONArray::new);
        tenantIds = filterTenantIds();
        defaultPath = CommonConfService.listDeployNodePaths();
        customKeys = setCustomKeys();
        DeployCacheManager.clearCache();
    }

    /**
     * Rows without a confproperty or with an empty id are skipped; if two rows share an id, the
     * later one wins.
     */
    private Map<String, String> parseEnvInheritConfigs(DynamicObjectCollection envInheritConfigsObject) {
        HashMap<String, String> res = new HashMap<>();
        if (envInheritConfigsObject == null || envInheritConfigsObject.isEmpty()) {
            return res;
        }
        for (DynamicObject conf : envInheritConfigsObject) {
            DynamicObject key = (DynamicObject) conf.get("confproperty");
            String value = conf.getString("value");
            if (Objects.isNull(key)) {
                continue;
            }
            String id = key.getString("id");
            if (StringUtil.isEmpty(id)) {
                continue;
            }
            if (StringUtil.isEmpty(value)) {
                value = "";
            } else {
                value = value.trim();
            }
            res.put(id, value);
        }
        return res;
    }

    /**
     * 部署配置到zk
     *
     * @return warn message
     */
    public String deployToZookeeper() {
        // Loads every config row with no filter; the same collection is walked twice below.
        DynamicObjectCollection commonConfigs = QueryServiceHelper.query("common_conf_entity",
                "id,number,value,parent,isleaf", null);
        Map<String, TreeNode> treeNodesMap = new HashMap<>();
        Map<String, String> leaves = new HashMap<>();
        Map<String, String> numberMap = new HashMap<>();

        // Synthetic root named by the environment, e.g. envNum "dev" gives id "dev_id"; rows whose
        // parent is "root_id" are reattached to it.
        String rootId = envNum + "_id";
        TreeNode root = new TreeNode(null, rootId, envNum);
        treeNodesMap.put(rootId, root);
        numberMap.put(rootId, envNum);
        // The first pass registers every node before any linking, so the second pass finds each
        // parent whatever the row order.
        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String number = commonConfig.getString("number");
            String id = commonConfig.getString("id");
            treeNodesMap.put(id, new TreeNode(parentId, id, number));
            numberMap.put(id, number);
        }
        //生成配置树
        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String value = commonConfig.getString("value");
            String id = commonConfig.getString("id");
            if (commonConfig.getBoolean("isleaf")) {
                String envValue = value;
                //从用户配置中取数据
                if (envInheritConfigs != null && envInheritConfigs.size() > 0) {
                    Set<Map.Entry<String, String>> userConfEntries = envInheritConfigs.entrySet();
                    for (Map.Entry<String, String> entry : userConfEntries) {
                        if (id.equals(entry.getKey())) {
                            envValue = entry.getValue();
                            break;
                        }
                    }
                }
                //以#开头的值不下发
                if (StringUtil.isEmpty(envValue) || !envValue.startsWith("#")) {
                    // Leaves under a ".properties" parent accumulate as lines stored under the
                    // parent id, in row order. Example: leaves x=1 then y=2 give "x=1" then
                    // "x=1<line separator>y=2".
                    if (numberMap.get(parentId).endsWith(".properties")) {
                        //父节点是properties文件
                        String nodeNum = leaves.get(parentId);
                        if (Objects.nonNull(nodeNum)) {
                            envValue = nodeNum + System.getProperty("line.separator") + numberMap.get(id) + "=" + envValue;
                        } else {
                            envValue = numberMap.get(id) + "=" + envValue;
                        }
                        leaves.put(parentId, envValue);
                    } else {
                        leaves.put(id, envValue);
                    }
                }
            }
            // Every row, leaf or not, is linked under its parent, which must exist in
            // treeNodesMap.
            TreeNode treeNode = treeNodesMap.get(id);
            treeNodesMap.get(parentId).addChild(treeNode);
        }

        List<Pair<String, String>> zkConfData;
        // A missing config node (NoNodeException) means nothing was deployed yet and counts as an
        // empty list; any other failure aborts with code 609.
        try {
            log.info(zookeeperSender.getEnvSendPath() + "config");
            zkConfData = zookeeperSender.getChildren(zookeeperSender.getEnvSendPath() + "config");
        } catch (Exception e) {
            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
            if (!(e instanceof KeeperException.NoNodeException)) {
                log.error(errorStack);
                ErrorCode error = new ErrorCode(String.valueOf(609),
                        "获取zk中配置数据失败");
                throw new KDException(error, errorStack);
            } else {
                zkConfData = new ArrayList<>();
                log.warn(errorStack);
            }
        }
        List<Pair<String, String>> newConfData = new ArrayList<>(leaves.size());

        for (Map.Entry<String, String> entry : leaves.entrySet()) {
            // Each id in the chain from getChildPath is mapped to its trimmed number and appended
            // to the root path with its trailing "/" removed. Example: root "/zk/" with numbers
            // "a","b" gives "/zk/a/b".
            List<String> temp = root.getChildPath(entry.getKey());
            StringBuilder path = new StringBuilder(StringUtils.removeEnd(zookeeperSender.getZkRootPath(), "/"));
            for (String t : temp) {
                path.append('/').append(numberMap.get(t).trim());
            }
            newConfData.add(new Pair<>(path.toString(), entry.getValue()));
        }

        String msg = "";
        String tenantZkPath = zookeeperSender.getCommonPropPath() + "mc.tenant.ids";
        // 先批量下发租户的数据库配置
        TenantConfigBatchSender tenantConfigBatchSender = new TenantConfigBatchSender(zookeeperSender, tenantIds);
        tenantConfigBatchSender.sendDBConfigBatch();
        if (tenantsInfo.isEmpty()) {
            msg = String.format("环境%s下无租户信息，仅环境配置发布成功", envNum);
            log.warn(msg);
        }
        // The tenant list is always published; with no tenants its value is "[]".
        newConfData.add(new Pair<>(tenantZkPath, tenantsInfo.toJSONString()));

        String envTypeZkPath = zookeeperSender.getCommonPropPath() + "env.type";
        String envType = EnvironmentService.getEnvType(envNum);
        newConfData.add(new Pair<>(envTypeZkPath, envType));

        String warnTenants = "";
        boolean hasWarn = false;
        boolean hasSuccess = false;
        String datacenterZkPath = zookeeperSender.getCommonPropPath() + "mc.tenant.";
        // For each tenant, error code 612 from the data center lookup means no usable data center:
        // the tenant gets an empty array and a warning, while any other failure aborts the whole
        // deploy.
        for (Object j : tenantsInfo) {
            JSONObject tenant = (JSONObject) j;
            String tenantNum = tenant.getString("tenantnumber");
            JSONArray datacenterInfo;
            try {
                datacenterInfo = WelkinLoginUtil.getAllDataCenter(tenantNum, envNum);
                hasSuccess = true;
            } catch (KDException e) {
                if (!e.getErrorCode().getCode().equals(String.valueOf(612))) {
                    String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                    ErrorCode error = new ErrorCode(String.valueOf(609),
                            String.format("获取该租户%s下的数据中心失败", tenantNum));
                    throw new KDException(error, errorStack);
                }
                log.warn(e.getErrorCode().getMessage());
                datacenterInfo = new JSONArray();
                hasWarn = true;
                warnTenants += tenantNum + "、";
            }
            newConfData.add(new Pair<>(datacenterZkPath + tenantNum + ".data", datacenterInfo.toJSONString()));
        }
        // The trailing "、" is cut off, and the wording depends on whether at least one tenant's
        // data centers loaded. This message replaces the empty-tenant one, which cannot also apply
        // here.
        if (hasWarn) {
            if (warnTenants.endsWith("、")) {
                warnTenants = warnTenants.substring(0, warnTenants.length() - 1);
            }
            msg = String.format("环境%s下租户：%s无可用数据中心，仅环境配置、租户信息", envNum, warnTenants);
            if (hasSuccess) {
                msg += "和部分租户的数据中心发布成功";
            } else {
                msg += "发布成功";
            }
        }
        // When the query returns null, no kms.properties node is added.
        DynamicObjectCollection dataKeys = KmsService.getDataKeys(tenantIds);
        if (Objects.nonNull(dataKeys)) {
            JSONObject json = new JSONObject();
            try {
                json = sendDataKey(dataKeys);
            } catch (Exception e) {
                log.error("发布密钥失败", e);
                ErrorCode error = new ErrorCode(String.valueOf(609), "发布密钥失败");
                throw new KDException(error, ExceptionUtils.getExceptionStackTraceMessage(e));
            }

            // A single properties line whose JSON maps each data-key id to its encrypted value.
            String data = "kms.key=" + json.toJSONString();
            newConfData.add(new Pair<>(zookeeperSender.getCommonPropPath() + "kms.properties", data));
        }

        // Each new entry is searched in the old list. A match is rewritten only when exactly one
        // side is empty or both are non-empty and differ; if both are empty, nothing is written.
        // Every match is removed from zkConfData, so what remains afterwards is stale.
        for (Pair<String, String> new_conf : newConfData) {
            boolean isNewConf = true;
            Iterator<Pair<String, String>> old_iterator = zkConfData.iterator();
            while (old_iterator.hasNext()) {
                Pair<String, String> oldConf = old_iterator.next();
                if (new_conf.getKey().equals(oldConf.getKey())) {
                    if ((StringUtil.isEmpty(new_conf.getValue()) && kd.bos.util.StringUtils.isNotEmpty(oldConf.getValue())) ||
                            (kd.bos.util.StringUtils.isNotEmpty(new_conf.getValue()) && StringUtil.isEmpty(oldConf.getValue())) ||
                            (kd.bos.util.StringUtils.isNotEmpty(new_conf.getValue()) && kd.bos.util.StringUtils.isNotEmpty(oldConf.getValue())
                                    && !new_conf.getValue().equals(oldConf.getValue()))
                    ) {
                        try {
                            // Values are trimmed before writing, but the comparison above uses the
                            // untrimmed value.
                            String value = new_conf.getValue();
                            if (value != null) {
                                value = value.trim();
                            }
                            zookeeperSender.setData(new_conf.getKey().trim(), value);
                        } catch (Exception e) {
                            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                            log.error(errorStack);
                            ErrorCode error = new ErrorCode(String.valueOf(609),
                                    String.format("配置项%s发布zk失败", oldConf.getKey()));
                            throw new KDException(error, errorStack);
                        }
                    }
                    isNewConf = false;
                    old_iterator.remove();
                    break;
                }
            }
            // A key with no existing node is written unconditionally, even with an empty value.
            if (isNewConf) {
                try {
                    String value = new_conf.getValue();
                    if (value != null) {
                        value = value.trim();
                    }
                    zookeeperSender.setData(new_conf.getKey(), value);
                } catch (Exception e) {
                    String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                    log.error(errorStack);
                    ErrorCode error = new ErrorCode(String.valueOf(609),
                            String.format("配置项%s发布zk失败", new_conf.getKey()));
                    throw new KDException(error, errorStack);
                }
            }
        }
        //发送灰度升级及多语言参数
        sendCustomData();

        //监控系统配置
        try {
            // Monitor failures do not abort the deploy; their message is appended to the returned
            // warning.
            MonitorDeployHelper monitorDeployHelper = new MonitorDeployHelper(zookeeperSender);
            monitorDeployHelper.deploy2Zk();
        } catch (KDException e) {
            log.error("deploy monitor database config error.", e);
            msg += e.getMessage();
        }

        // Deletion runs last, after all writes and pushes have succeeded.
        removeDirtyConf(zkConfData);

        return msg;
    }

    /**
     * 用各数据中心的私钥加密数据密钥
     *
     * @param dataKeys 要部署的数据密钥
     * @throws Exception 私钥信息为空时
     * @return 以数据密钥id为键的加密结果
     */
    private static JSONObject sendDataKey(DynamicObjectCollection dataKeys) throws Exception {
        // Private keys are fetched in one batch for the distinct data centers; a data center
        // missing from the batch falls back to a single lookup that is cached in the map. A
        // failure on one key is logged and skipped, so the result may lack entries. A null batch
        // map throws, which the caller turns into code 609.
        Set<Long> dcIds = dataKeys.stream().map(d -> d.getLong("dcid")).collect(Collectors.toSet());
        Map<Long, PrivateKey> prkMap = KmsService.getPrivateKey(dcIds);
        if (Objects.isNull(prkMap)) {
            throw new Exception("私钥信息为空。");
        }
        JSONObject json = new JSONObject();

        for (DynamicObject dataKey : dataKeys) {
            try {
                long dcId = dataKey.getLong("dcid");
                PrivateKey prk;
                if (!prkMap.containsKey(dcId)) {
                    prk = KmsService.getPrivateKey(dcId);
                    prkMap.put(dcId, prk);
                } else {
                    prk = prkMap.get(dcId);
                }
                json.put(String.valueOf(dataKey.getLong("id")), KmsDataKeySaveService.getEncrypted(dataKey, prk));
            } catch (Exception e) {
                log.warn(String.format("获取数据密钥失败：%s", e.getMessage()));
                log.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        return json;
    }

    private void sendCustomData() {
        // Gray-upgrade parameters are pushed before the language settings.
        sendGrayUpgradeParam();
        sendLanguageParam();
    }

    /**
     * 推送多语言配置
     */
    private void sendLanguageParam() {
        // Publishes the language settings through the same sender.
        LanguagePusher pusher = new LanguagePusher(zookeeperSender);
        pusher.pushAll();
    }

    /**
     * 发布灰度升级参数
     */
    private void sendGrayUpgradeParam() {
        // 部署主应用组
        MainAppGroupUtil mainAppGroupUtil = new MainAppGroupUtil(zookeeperSender);
        // Deploys the main app group, then the pre-main group, the gray strategy, the graying app
        // group and finally the gray upgrade sign, in that order.
        mainAppGroupUtil.deployMainAppGroup();
        // 部署预备主应用组
        PreMainAppGroupProcessor mainAppGroupProcessor = new PreMainAppGroupProcessor(zookeeperSender);
        mainAppGroupProcessor.deployPreMainAppGroup();
        // 部署灰度策略
        GrayStrategyProcessor grayStrategyProcessor = new GrayStrategyProcessor(zookeeperSender);
        grayStrategyProcessor.deployGrayStrategy();
        // 部署灰度应用组
        GrayingAppGroupProcessor grayingAppGroupProcessor = new GrayingAppGroupProcessor(zookeeperSender);
        grayingAppGroupProcessor.deployGrayingAppGroup();
        // 部署灰度过程中的标志
        GrayAppUtils.deployGrayUpgradeSign(zookeeperSender);
    }

    /**
     * 删除zk中未被本次发布覆盖的配置项，自定义键除外
     *
     * @param zkConfData 需要检测的配置项
     */
    private void removeDirtyConf(List<Pair<String, String>> zkConfData) {
        // Every entry left here is deleted unless its key ends with a custom key. The first
        // failure aborts with code 609, and deletions already made stay.
        for (Pair<String, String> oldConf : zkConfData) {
            try {
                String key = oldConf.getKey();
                // A suffix match, so "T1_k" protects any path ending in it, such as ".../T1_k".
                if (customKeys.stream().noneMatch(key::endsWith)) {
                    zookeeperSender.delete(oldConf.getKey());
                }
            } catch (Exception e) {
                String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                log.error(errorStack);
                ErrorCode error = new ErrorCode(String.valueOf(609),
                        String.format("清除zk中配置项%s失败", oldConf.getKey()));
                throw new KDException(error, errorStack);
            }
        }
    }

    private Set<String> setCustomKeys() {
        // Starts from the gray deploy keys plus fixed gray and language keys, then adds tenant
        // custom params only when tenant ids exist, and finally the default node paths.
        Set<String> res = new HashSet<>(Arrays.asList(GrayAppUtils.DEPLOY_KEYS));
        res.add("preMainAppGroup");
        res.add("grayingAppGroup");
        res.add("grayingGroupWithAccount");
        res.add("i18n.language");
        if (CollectionUtils.isNotEmpty(tenantIds)) {
            res.addAll(loadTenantCusParams());
        }
        res.addAll(defaultPath);
        return res;
    }

    private Set<String> loadTenantCusParams() {
        // A null or empty result yields an empty set.
        DynamicObject[] confObj = TenantService.loadTenantConf(tenantIds);
        if (Objects.isNull(confObj) || confObj.length == 0) {
            return new HashSet<>(0);
        }
        Set<String> res = new HashSet<>();
        Set<String> collect;
        for (DynamicObject object : confObj) {
            String num = object.getString("billno");
            // Each entry row becomes "billno_key", e.g. billno "T1" with key "k" gives "T1_k".
            collect = object.getDynamicObjectCollection("entryentity1").stream()
                    .map(o -> num + "_" + o.getString("key"))
                    .collect(Collectors.toSet());
            res.addAll(collect);
        }
        return res;
    }

    private Set<Long> filterTenantIds() {
        // Each tenant must carry a numeric "tenantid", otherwise parseLong throws; duplicate ids
        // collapse into one.
        return tenantsInfo.stream()
                .map(o -> ((JSONObject) o).getString("tenantid"))
                .map(Long::parseLong).collect(Collectors.toSet());
    }
}
