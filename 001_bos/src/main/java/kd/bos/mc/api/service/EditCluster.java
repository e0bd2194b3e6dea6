/*
 * Handles an API call that creates, edits or soft-deletes a cluster record in
 * mc_environment_entity, chosen by the operation parameter and keyed by clusterNumber.
 * doCustomService first runs the base class check and reads the optional string fields from the
 * params map. It then loads any existing record by number once, and each branch validates, fills
 * and saves that record or a new one and writes an operation log. A new cluster receives a row for
 * each config that getMustInheritConfigs returns. Deletion disables the record and uses append to
 * stamp its name and number. Any exception is logged and returned as an error result.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.entity.MachineEntity;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditCluster extends McApiService {
    /**
     * Number used to look up the existing cluster, and the number a new cluster is saved under.
     */
    @McApiParam
    public String clusterNumber;
    /**
     * Selects the branch: new, modify or delete; any other value, including null, gives the
     * operation-type error.
     */
    @McApiParam
    public String operation;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EditCluster.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Returns the base class's error message when its check of the params fails; none of the
        // work below runs until it passes.
        if (!super.beforeCustomService(params)) return error(getErrorMessage());
        try {
            // Each value is cast to String, so a non-string value in the map throws
            // ClassCastException, which the catch below turns into an error result.
            String clusterName = (String) params.get("clusterName");
            String zkUrl = (String) params.get("zkUrl");
            String zkPath = (String) params.get("zkPath");
            String serviceUrl = (String) params.get("serviceUrl");
            String zkUser = (String) params.get("zkUser");
            String zkPassword = (String) params.get("zkPassword");
            String description = (String) params.get("description");
            String type = (String) params.get("type");
            String ams = (String) params.get("appstoreMachine");
            String amp = (String) params.get("appstorePath");
            String amu = (String) params.get("appstoreUrl");
            String srs = (String) params.get("staticRSMachine");
            String srp = (String) params.get("staticRSPath");
            //查询是否存在
            DynamicObject cluster = BusinessDataServiceHelper.loadSingle("mc_environment_entity", getEnvColumns(),
                    new QFilter[]{new QFilter("number", "=", clusterNumber)});
            // The lookup by number runs before branching so all three operations share it: new
            // requires it to be null, while modify and delete require it to be present.
            if ("new".equals(operation)) {
                // 检验必填参数
                if (StringUtils.isEmpty(clusterName) || StringUtils.isEmpty(zkUrl)
                        || StringUtils.isEmpty(serviceUrl) || StringUtils.isEmpty(description)) {
                    return error("有必填参数为空或没传");
                }
                //新建
                DynamicObject newCluster = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
                //设置默认属性参数
                Long id = CommonUtils.createRandomID();
                // id and masterid share one random id, and the record starts with enable 1, status
                // C and the literal string null as version.
                newCluster.set("id", id);
                newCluster.set("masterid", id);
                newCluster.set("createtime", new Date());
                newCluster.set("modifytime", new Date());
                newCluster.set("version", "null");
                newCluster.set("enable", "1");
                newCluster.set("status", "C");
                //查询名称是否存在
                boolean isNameExist = QueryServiceHelper.exists("mc_environment_entity",
                        new QFilter[]{new QFilter("name", "=", clusterName)});
                // Both number (through the earlier lookup) and name must be unused before any
                // length check runs; after this, name is limited to 100 characters, number to 60,
                // and the other text fields to 200.
                if (Objects.nonNull(cluster) || isNameExist)
                    return error("集群名称或编码已经存在");
                //设置基础属性值
                if (clusterName.length() > 100 || clusterNumber.length() > 60)
                    return error("集群编码或名称长度超过限制");
                newCluster.set("name", clusterName);
                newCluster.set("number", clusterNumber);
                if (serviceUrl.length() > 200)
                    return error("url长度超过限制");
                newCluster.set("serviceurl", serviceUrl);
                if (zkUrl.length() > 200)
                    return error("zkUrl长度超过限制");
                newCluster.set("zkurl", zkUrl);
                // An empty or missing zkPath falls back to the root path /.
                if (StringUtils.isNotEmpty(zkPath)) {
                    if (zkPath.length() > 200)
                        return error("zkPath长度超过限制");
                    newCluster.set("zkrootpath", zkPath);
                } else newCluster.set("zkrootpath", "/");
                if (description.length() > 200)
                    return error("description长度超过限制");
                newCluster.set("description", description);
                // zkUser and zkPassword are optional and only a non-empty value is length checked;
                // the password is stored through Encrypters.encode, not as given.
                if (StringUtils.isNotEmpty(zkUser) && zkUser.length() > 200)
                    return error("zkUser长度超过限制");
                newCluster.set("zkusername", zkUser);
                if (StringUtils.isNotEmpty(zkPassword) && zkPassword.length() > 200)
                    return error("zkPassword长度超过限制");
                newCluster.set("zkpassword", Encrypters.encode(zkPassword));
                // New clusters start with both of these flags off.
                newCluster.set("isusekdcloud", false);
                newCluster.set("isgreencluster", false);
                // Only test, prod or dev are accepted; an empty type defaults to test, and any
                // other value returns an error before anything is saved.
                if (StringUtils.isNotEmpty(type)) {
                    switch (type) {
                        case "test":
                            newCluster.set("envtype", type);
                            break;
                        case "prod":
                            newCluster.set("envtype", type);
                            break;
                        case "dev":
                            newCluster.set("envtype", type);
                            break;
                        default:
                            return error("传入的集群类型" + type + "不存在");
                    }
                }//default将数值设置为test
                else newCluster.set("envtype", "test");
                // The machine name is first checked with exists and then loaded with every
                // MachineEntity field, so the reference stored is the full machine record.
                if (StringUtils.isNotEmpty(ams)) {
                    boolean exists = QueryServiceHelper.exists("mc_machine_entity",
                            new QFilter[]{new QFilter("name", "=", ams)});
                    if (!exists) {
                        return error("机器[" + ams + "]不存在");
                    }
                    DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_machine_entity",
                            EntityUtils.getAllFieldStr(MachineEntity.class),
                            new QFilter[]{new QFilter("name", "=", ams)});
                    newCluster.set("appstoremachine", object);
                }
                // Path and url are set only when given, each limited to 200 characters.
                if (StringUtils.isNotEmpty(amp)) {
                    if (amp.length() > 200)
                        return error("appstorePath长度超过限制");
                    newCluster.set("path", amp);
                }
                if (StringUtils.isNotEmpty(amu)) {
                    if (amu.length() > 200)
                        return error("appstoreUrl长度超过限制");
                    newCluster.set("url", amu);
                }
                // Unlike the app store machine, the static resource machine name is also length
                // checked before it is looked up.
                if (StringUtils.isNotEmpty(srs)) {
                    if (srs.length() > 200)
                        return error("staticRSMachine长度超过限制");
                    boolean exists = QueryServiceHelper.exists("mc_machine_entity",
                            new QFilter[]{new QFilter("name", "=", srs)});
                    if (!exists) {
                        return error("机器[" + srs + "]不存在");
                    }
                    DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_machine_entity",
                            EntityUtils.getAllFieldStr(MachineEntity.class),
                            new QFilter[]{new QFilter("name", "=", srs)});
                    newCluster.set("static_rs_machine", object);
                }
                if (StringUtils.isNotEmpty(srp)) {
                    if (srp.length() > 200)
                        return error("staticRSPath长度超过限制");
                    newCluster.set("static_rs_path", srp);
                }

                // Each inherited config becomes one row in entryentity, copying its value,
                // isencrypt and value_tag and marking isdelete true; if no config matches, the
                // entry stays empty.
                DynamicObjectCollection confs = newCluster.getDynamicObjectCollection("entryentity");
                DynamicObject[] configs = getMustInheritConfigs();
                for (DynamicObject config : configs) {
                    DynamicObject newConf = confs.addNew();
                    newConf.set("confproperty", config);
                    newConf.set("value", config.getString("value"));
                    newConf.set("isencrypt", config.getString("isencrypt"));
                    newConf.set("value_tag", config.getString("value_tag"));
                    newConf.set("isdelete", true);
                }

                // The save comes only after every check has passed, so a failed check leaves
                // nothing stored.
                SaveServiceHelper.save(new DynamicObject[]{newCluster});
                Tools.addLog("mc_environment_entity", "新增", "调用接口新增集群[" + clusterNumber + "]成功");
                return success(null);
            } else if ("modify".equals(operation)) {
                // Collects labels of the changed fields for the log text only; a HashSet keeps
                // each label once, in no fixed order.
                Set<String> property = new HashSet<>(20);
                if (Objects.isNull(cluster)) return error("集群[" + clusterNumber + "]不存在");
                // Every entry in params, not only the fields read above, is limited to 200
                // characters, and clusterName to 100; these checks run before any field is set.
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (param.getValue().toString().length() > 200) {
                        return error(param.getKey() + "长度超过限制");
                    }
                    if ("clusterName".equals(param.getKey()) && param.getValue().toString().length() > 100) {
                        return error("集群名称长度超出限制");
                    }
                }
                // The name must be unique among other clusters; excluding the record's own id lets
                // a call resend the name it already has.
                if (StringUtils.isNotEmpty(clusterName)) {
                    boolean isNameExist = QueryServiceHelper.exists("mc_environment_entity",
                            new QFilter[]{new QFilter("name", "=", clusterName)
                                    .and(new QFilter("id", "!=", cluster.getString("id")))});
                    if (isNameExist) return error("集群名称[" + clusterName + "]已存在");
                    cluster.set("name", clusterName);
                    property.add("集群名称");
                }
                // Each field below changes only when a non-empty value is given, so an omitted or
                // empty field keeps its stored value and cannot be cleared this way.
                if (StringUtils.isNotEmpty(serviceUrl)) {
                    cluster.set("serviceurl", serviceUrl);
                    property.add("服务地址");
                }
                if (StringUtils.isNotEmpty(zkUrl)) {
                    cluster.set("zkurl", zkUrl);
                    property.add("zk地址");
                }
                if (StringUtils.isNotEmpty(zkPath)) {
                    cluster.set("zkrootpath", zkPath);
                    property.add("zk配置根目录");
                }
                if (StringUtils.isNotEmpty(zkUser)) {
                    cluster.set("zkusername", zkUser);
                    property.add("zk用户名");
                }
                if (StringUtils.isNotEmpty(zkPassword)) {
                    cluster.set("zkpassword", Encrypters.encode(zkPassword));
                    property.add("zk密码");
                }
                if (StringUtils.isNotEmpty(description)) {
                    cluster.set("description", description);
                    property.add("环境描述");
                }
                if (StringUtils.isNotEmpty(type)) {
                    switch (type) {
                        case "test":
                            cluster.set("envtype", type);
                            break;
                        case "prod":
                            cluster.set("envtype", type);
                            break;
                        case "dev":
                            cluster.set("envtype", type);
                            break;
                        default:
                            return error("传入的集群类型" + type + "不存在");
                    }
                    property.add("集群类型");
                }
                // Here the machine is loaded with only its name field, and a null result means no
                // machine has that name.
                if (StringUtils.isNotEmpty(ams)) {
                    DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", "name",
                            new QFilter[]{new QFilter("name", "=", ams)});
                    if (Objects.isNull(machine)) return error("名称为[" + ams + "]的机器不存在");
                    cluster.set("appstoremachine", machine);
                    property.add("应用仓库机器");
                }
                if (StringUtils.isNotEmpty(amp)) {
                    cluster.set("path", amp);
                    property.add("应用仓库路径");
                }
                if (StringUtils.isNotEmpty(amu)) {
                    cluster.set("url", amu);
                    property.add("应用仓库地址");
                }
                if (StringUtils.isNotEmpty(srs)) {
                    DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity", "name",
                            new QFilter[]{new QFilter("name", "=", srs)});
                    if (Objects.isNull(machine)) return error("名称为[" + srs + "]的机器不存在");
                    cluster.set("static_rs_machine", machine);
                    property.add("静态资源机器");
                }
                if (StringUtils.isNotEmpty(srp)) {
                    cluster.set("static_rs_path", srp);
                    property.add("静态资源路径");
                }
                // Saved once after all fields are applied; an error partway through returns before
                // this save.
                SaveServiceHelper.save(new DynamicObject[]{cluster});
                Tools.addLog("mc_environment_entity", "修改", "调用接口修改集群[" + clusterNumber + "]参数" + property + "成功");
                return success(null);
            } else if ("delete".equals(operation)) {
                // Deletion keeps the record, disabling it and renaming it rather than removing the
                // row.
                if (Objects.isNull(cluster)) return error("集群[" + clusterNumber + "]不存在");
                //判断当前环境是否正在更新
                long id = cluster.getLong("id");
                // A cluster that UpgradeUtil reports as updating is refused before any field
                // changes.
                if (UpgradeUtil.isUpdating(id)) return error("当前集群正在升级，不能删除");
                //禁用
                cluster.set("enable", "0");
                //为了保存唯一性
                String timeStamp = DateUtils.getTime().replace(":", "");
                // The delete limits are 200 for name and 60 for number, and append trims the
                // original to stay within them.
                int nameMaxLength = 200;
                int numbMaxLength = 60;
                cluster.set("name", append(cluster.getString("name"), nameMaxLength, timeStamp));
                cluster.set("number", append(cluster.getString("number"), numbMaxLength, timeStamp));
                SaveServiceHelper.save(new DynamicObject[]{cluster});
                Tools.addLog("mc_environment_entity", "删除", "调用接口删除集群[" + clusterNumber + "]成功");
                return success(null);
            } else {
                return error("操作类型不存在");
            }
        } catch (Exception e) {
            // Any exception from the steps above, including failed loads or saves, is logged with
            // its stack trace, and its message is returned as the error.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }

    }

    /**
     * Loads the leaf entries of common_conf_entity whose inheritnature is 1, together with the
     * value fields that the new branch copies into each cluster.
     */
    private static DynamicObject[] getMustInheritConfigs() {
        return BusinessDataServiceHelper.load("common_conf_entity",
                "id, name, value, inheritnature, isencrypt, value_tag",
                new QFilter[]{new QFilter("inheritnature", "=", "1")
                        .and(new QFilter("isleaf", "=", Boolean.TRUE))});
    }

    /**
     * Appends appendStr, cutting the end of origin when the result would be too long; for example,
     * with maxLength 60 and a 6-character appendStr, a 50-character origin becomes 56 characters,
     * and a 58-character origin gives diff 2, loses 4 characters and becomes 54 plus 6, which is
     * 60.
     */
    private static String append(String origin, int maxLength, String appendStr) {
        if (origin.length() < maxLength - appendStr.length()) return origin + appendStr;
        int diff = maxLength - origin.length();
        return origin.substring(0, origin.length() - (appendStr.length() - diff)) + appendStr;
    }

    /**
     * Field list for the single lookup by number that all three operations share; it includes
     * enable, name and number, which delete writes back.
     */
    private static String getEnvColumns() {
        return "number,name,zkurl,zkrootpath,zkusername,zkpassword,serviceurl,"
                + "description,appstoremachine,path,url,static_rs_machine,static_rs_path,envtype,enable";
    }
}
