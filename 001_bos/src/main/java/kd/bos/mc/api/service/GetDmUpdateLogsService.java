/*
 * Answers an API call by finding the latest finished upgrade of an environment's data center and
 * product, and returning one log entry per upgrade script, with key error lines for failed
 * scripts. doCustomService runs the steps in order and stops with an error result at the first
 * failure. It resolves the cluster service URL from the environment, gets an access token with the
 * data center's tenant number, then picks an update id through getUpdateId. getUpgradeDetail then
 * reads the script logs for that id and, for failed scripts, calls getUpdateLogs, which uses
 * getErrorLocation to cut the remote log down. The query helpers read the fields envNumber,
 * datacenterId and productNumber rather than taking them as arguments.
 */
package kd.bos.mc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.upgrade.UpgradeState;
import kd.bos.mc.upgrade.UpgradeStatus;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * 批量获取当前活动脚本的详细升级日志
 */
@McApiAuth(type = 5)
public class GetDmUpdateLogsService extends McApiService {
    /**
     * 日志
     */
    private static final Logger LOG = LoggerBuilder.gotLogger(GetDmUpdateLogsService.class);
    /**
     * 环境编码
     */
    @McApiParam
    @McApiOrm(entity = "mc_environment_entity", field = "number")
    public String envNumber;

    /**
     * 数据中心id
     */
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long datacenterId;

    /**
     * 产品
     */
    @McApiParam
    public String productNumber;

    /**
     * Each stage is timed separately and logged at debug level, so start and end are reused for
     * every stage.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        //校验参数
        if (!beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        long start;
        long end;
        start = TimeServiceHelper.getTimeStamp();
        //根据环境编码获取环境信息
        DynamicObject environment = getEnvironmentByNumber();
        //根据环境信息获取 集群 的 服务地址
        String serviceUrl = getServiceUrl(environment);
        // A blank result comes from getServiceUrl when the environment row has no serviceurl, so
        // no remote call is tried.
        if(StringUtils.isBlank(serviceUrl)){
            return error("请检查集群的服务地址配置。");
        }
        end = TimeServiceHelper.getTimeStamp();
        LOG.debug("获取mc升级日志详情接口【获取集群信息】节点耗时："+(end - start)+"ms");
        // 获取数据中心信息
        start = TimeServiceHelper.getTimeStamp();
        DynamicObject datacenter = getDatacenterById();
        // The tenant number is the billno of the tenant joined in by getDatacenterById; the token
        // call and every later remote call use it.
        String tenantNumber = datacenter.getString("mc_tenants.billno");

        //根据服务地址获取erp登录用的token
        String accessToken;
        try {
            accessToken = MserviceApiUtil.getAccessToken(serviceUrl, tenantNumber, String.valueOf(datacenterId), false);
        }catch (Exception ex){
            return error(ex.getMessage());
        }
        end = TimeServiceHelper.getTimeStamp();
        LOG.debug("获取mc升级日志详情接口【获取苍穹token】节点耗时："+(end - start)+"ms");

        // 获取最新的升级Id
        start = TimeServiceHelper.getTimeStamp();
        long envId = environment.getLong("id");
        long updateId = getUpdateId(envId);
        // Zero is what getUpdateId returns when neither of the two newest status rows is a
        // finished upgrade.
        if (updateId == 0) {
            return error("获取升级id失败。");
        }
        end = TimeServiceHelper.getTimeStamp();
        LOG.debug("获取mc升级日志详情接口【获取updateId】节点耗时："+(end - start)+"ms");
        String envName = environment.getString("name");
        String datacenterName = datacenter.getString("name");
        List<JSONObject> detail;
        // Exceptions from the remote log calls inside getUpgradeDetail are caught here and
        // returned as an error result with a prefix, so one failing script fails the whole
        // response.
        try {
            detail = getUpgradeDetail(updateId, tenantNumber,serviceUrl, accessToken);
            JSONObject result = new JSONObject();
            result.put("envName", envName);
            result.put("datacenterName", datacenterName);
            result.put("updateId", updateId);
            result.put("updateLog", detail);
            return success(result);
        } catch (Exception ex) {
            return error("获取详细日志异常:" + ex.getMessage());
        }
    }

    /**
     * 根据环境编码获取环境信息
     */
    private DynamicObject getEnvironmentByNumber() {
        QFilter filter = new QFilter("number", "=", envNumber);
        // These three columns are exactly the ones doCustomService and getServiceUrl read later.
        String selectFields = String.join(",", "id", "name", "serviceurl");
        return QueryServiceHelper.queryOne("mc_environment_entity", selectFields, filter.toArray());
    }

    /**
     * 根据id获取数据中心及其租户信息
     */
    private DynamicObject getDatacenterById() {
        QFilter filter = new QFilter("id", "=", datacenterId);
        // The join on tenantid is what makes mc_tenants.billno selectable in the same query.
        QFilter qFilter = QFilter.join("tenantid", "mc_tenants.id");
        String selectFields = String.join(",", "id", "name", "mc_tenants.billno");
        return QueryServiceHelper.queryOne("mc_datacenter_entity", selectFields, new QFilter[]{filter, qFilter});
    }

    /**
     * 根据updateId获取升级日志详情列表
     *
     * @param updateId   升级版本id
     */
    private List<JSONObject> getUpgradeDetail(long updateId, String tenantNumber, String serviceUrl, String accessToken) throws Exception {

        long start = TimeServiceHelper.getTimeStamp();

        // 获取最新升级版本下的所有脚本信息
        QFilter filter = new QFilter("datacenterid", "=", datacenterId);
        // Rows are matched by data center and by excutenumber equal to the chosen update id; the
        // state filter below keeps only scripts that ended in success, success with warning, or
        // error.
        filter.and("excutenumber", "=", updateId);
        String [] states = {UpgradeState.SUCCESS.getEnumName(),UpgradeState.SUCCESS_WARNING.getEnumName(),UpgradeState.ERROR.getEnumName()};
        filter.and("state", "in", states);
        String selectFields = String.join(",", "id", "version", "state", "userid", "starttime", "scriptname");
        List<JSONObject> info = new ArrayList<>();
        // try-with-resources closes the DataSet even when a remote call inside the loop throws.
        try(DataSet data = QueryServiceHelper.queryDataSet("DatacenterUpdateLogs", "mc_datacenter_update_log", selectFields,
                filter.toArray(), null)) {
            long end = TimeServiceHelper.getTimeStamp();
            LOG.debug("获取mc升级日志详情接口【查询日志详情】节点耗时："+(end - start)+"ms");
            start = TimeServiceHelper.getTimeStamp();
            if(data!=null){
                for (Row row : data) {
                    JSONObject item = new JSONObject();
                    String id = row.getString("id");
                    item.put("logId", id);
                    //每一条升级记录的版本
                    String taskId = row.getString("version");
                    item.put("taskId", taskId);
                    item.put("startTime", row.getDate("starttime"));
                    String state = row.getString("state");
                    item.put("state", state);
                    String scriptName = row.getString("scriptname");
                    // Only the file name of the script is kept, so "scripts/a/x.dm" becomes
                    // "x.dm".
                    String dm = FilenameUtils.getName(scriptName);
                    item.put("dm", dm);
                    // 日志详情地址
                    String url = UrlService.getDomainContextUrl() + "/mcLogDetail.html?taskid=" + id;
                    item.put("url", url);
                    // 当日志是报错日志时，去获取详细日志信息
                    boolean isError = StringUtils.equals(state, UpgradeState.ERROR.getEnumName());
                    if (isError) {
                        // The userid column is sent to the remote status call as the script's log
                        // id.
                        String logId = row.getString("userid");
                        // 获取报错详细信息
                        JSONObject updateLogs = getUpdateLogs(taskId, logId, tenantNumber,serviceUrl, accessToken);
                        // putAll adds the errorType and crux keys built by getUpdateLogs.
                        item.putAll(updateLogs);
                    } else {
                        // Non-error rows get empty values, so every item carries the same keys.
                        setUpdateLogs(item, "", "");
                    }
                    info.add(item);
                }
            }
            end = TimeServiceHelper.getTimeStamp();
            LOG.debug("获取mc升级日志详情接口【解析日志详情】节点耗时："+(end - start)+"ms");
            return info;
        }
    }

    /**
     * 获取集群URL
     */
    private String getServiceUrl(DynamicObject environment) {
        String serviceUrl = environment.getString("serviceurl");
        if (StringUtils.isBlank(serviceUrl)) {
            return null;
        }
        if (serviceUrl.startsWith("http")) {
            return CommonUtils.getUrlPathWithSeparator(serviceUrl);
        } else {
            return "http://" + serviceUrl + "/ierp/";
        }
    }

    /**
     * 调用mservice接口，获取接口升级日志
     *
     * @param taskId       集群接口升级日志信息的任务Id
     * @param logId        集群接口升级日志信息的脚本Id
     * @param tenantNumber 集群租户编码
     */
    private JSONObject getUpdateLogs(String taskId, String logId, String tenantNumber, String serviceUrl, String accessToken) throws Exception {
        JSONObject logs = new JSONObject();
        // 调用接口
        JSONObject log = MserviceApiUtil.getUpgradeStatus("s",serviceUrl, accessToken, taskId, logId, tenantNumber);
        // Status "-1" means the remote call reported an abnormal result. The caller then gets only
        // a generic type and message, and the raw logs go to the error log.
        String status = log.getString("status");
        String strLogs = log.getString("logs");
        if (StringUtils.equals(status, "-1")) {
            setUpdateLogs(logs, "异常", "详情请查看日志。");
            LOG.error(strLogs);
        } else if (StringUtils.isBlank(strLogs)) {
            setUpdateLogs(logs, "", "");
        } else {
            // 找到所需要的报错信息
            List<Object> errorLocation = getErrorLocation(strLogs);
            // getErrorLocation returns a two-element list: the Integer start index first, then the
            // type text.
            int errorIndex = (int) errorLocation.get(0);
            String errorType = String.valueOf(errorLocation.get(1));
            // When no known marker is found the index is 0, so crux starts at the beginning of the
            // log and the type is 环境问题.
            String crux = strLogs.substring(errorIndex);
            // 取crux的关键信息
            String[] split = crux.split("\n");
            if(split.length>5){
                crux = split[0]+"\n"+split[1]+"\n"+split[2]+"\n"+split[3]+"\n"+split[4];
            }
            setUpdateLogs(logs, errorType, crux);
        }
        return logs;
    }

    /**
     * 获取想要的日志详情的关键索引
     *
     * @param strLogs 整体日志
     */
    private List<Object> getErrorLocation(String strLogs) {
        //将所有可能的错误指针取出来
        Set<Integer> errorIndexes = new HashSet<>(5);
        //从strLogs中获取错误的开始位置
        //插件报错优先查看
        int pluginErrorIndex = strLogs.indexOf("插件执行错误，错误信息");
        // Each marker's first position is collected. A missing marker gives -1 from indexOf and is
        // left out of the set, so the earliest marker present decides both the start index and the
        // error type.
        setErrorIndexes(errorIndexes, pluginErrorIndex);
        // sql执行失败
        int sqlErrorIndex_1 = strLogs.indexOf("sql执行错误，错误信息");
        int sqlErrorIndex_2 = strLogs.indexOf("deploy script error");
        // 要找的是两个sql错误指针中下标较小的那个
        int sqlErrorIndex;
        // If either SQL marker is missing, max picks the one that was found, or -1 if neither was.
        // For example, 40 and -1 gives 40. If both were found, min picks the earlier one: 40 and
        // 25 gives 25.
        if (sqlErrorIndex_1 == -1 || sqlErrorIndex_2 == -1) {
            sqlErrorIndex = Math.max(sqlErrorIndex_1, sqlErrorIndex_2);
        } else {
            sqlErrorIndex = Math.min(sqlErrorIndex_1, sqlErrorIndex_2);
        }
        setErrorIndexes(errorIndexes, sqlErrorIndex);
        // 元数据报错
        int dymErrorIndex = strLogs.indexOf("deploy error dym file");
        setErrorIndexes(errorIndexes, dymErrorIndex);
        // xml执行失败
        int xmlErrorIndex = strLogs.indexOf("xml执行错误");
        setErrorIndexes(errorIndexes, xmlErrorIndex);
        // 最早出现的报错信息
        int minIndex = getMinErrorIndex(errorIndexes);

        // minIndex is compared against each marker index in the order plugin, SQL, metadata, XML.
        // With an empty set minIndex is 0, which matches no index of -1, so the fallback type
        // applies.
        String errorType;
        // 根据最小的索引 获取报错类型
        if (minIndex == pluginErrorIndex) {
            errorType = "插件执行错误";
        } else if (minIndex == sqlErrorIndex) {
            errorType = "sql执行错误";
        } else if (minIndex == dymErrorIndex) {
            errorType = "元数据报错";
        } else if (minIndex == xmlErrorIndex) {
            errorType = "xml执行错误";
        } else {
            errorType = "环境问题";
        }
        // Index and type are returned together in an untyped list, which getUpdateLogs unpacks by
        // position.
        List<Object> error = new ArrayList<>(2);
        error.add(minIndex);
        error.add(errorType);
        return error;
    }

    /**
     * 记录找到的错误下标
     *
     * @param errorIndexes 错误下标
     */
    private void setErrorIndexes(Set<Integer> errorIndexes, int index) {
        // Duplicates are harmless because the set keeps only one copy of each index.
        if (index != -1) {
            errorIndexes.add(index);
        }
    }

    /**
     * 获取set中最小的下标
     */
    private int getMinErrorIndex(Set<Integer> errorIndexes) {
        // Zero is returned for an empty set, so the caller's substring then covers the whole log.
        return errorIndexes.isEmpty() ? 0 : Collections.min(errorIndexes);
    }

    private long getUpdateId(long envId) {

        // The dm log filter, by data center and product, is applied through the join from the
        // upgrade status id to mc_update_dm_log.updateid. Only upgrades that touched this product
        // in this data center are considered.
        QFilter filter = new QFilter("mc_update_dm_log.datacenterid", "=", datacenterId);
        filter.and("mc_update_dm_log.product", "=", productNumber);
        String joinEntityProperty = "mc_update_dm_log.updateid";
        QFilter qFilter = QFilter.join("id", joinEntityProperty, filter);
        String selectFields = String.join(",", "id", "statuslog");
        QFilter[] filters = new QFilter[]{qFilter, new QFilter("envid", "=", envId)};
        String orderBys = "createtime DESC";
        long updateId = 0;
        // Results are newest first and limited to two rows, so a finished upgrade older than the
        // two newest rows is never found, and 0 is returned.
        try(DataSet data = QueryServiceHelper.queryDataSet("UpdateStatusLog",
                "mc_upgrade_status", selectFields, filters, orderBys, 2)) {
            if(data!=null){
                for (Row row : data) {
                    String datum = row.getString("statuslog");
                    // 跳过仍在升级中的记录，取最近一条已结束的升级
                    if (StringUtils.isNotBlank(datum)) {
                        JSONObject statusLog = JSON.parseObject(datum);
                        String stat = statusLog.getString("stat");

                        if (!StringUtils.equals(stat, UpgradeStatus.UPDATING.getStatus())) {
                            updateId = row.getLong("id");
                            break;
                        }
                    }
                }
            }
        }
        // The result is 0 when no row qualified or the query returned null.
        return updateId;
    }

    /**
     * 设置报错类型和关键信息
     */
    private void setUpdateLogs(JSONObject logs, String errorType, String crux) {
        // These two keys are the shape shared by error and non-error items in the response.
        logs.put("errorType", errorType);
        logs.put("crux", crux);
    }

}
