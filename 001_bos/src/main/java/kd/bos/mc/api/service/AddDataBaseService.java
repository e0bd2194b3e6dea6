/*
 * Adds one database to an existing data center that is not yet enabled. After the base class
 * validates and binds the request fields, it collects the split-database keys the data center
 * already uses and keeps only the requested keys that are new. It then checks that each of those
 * keys still exists, builds a DataBase from them and saves the whole data center in its own
 * transaction. Any failure after validation is logged and returned as an error carrying the
 * exception message.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiOrm;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 新增数据库
 *
 */
@McApiAuth(type = 5)
public class AddDataBaseService extends McApiService {

    //数据中心id
    @McApiParam
    @McApiOrm(entity = "mc_datacenter_entity", field = "id")
    public long dcId;

    @McApiParam
    @McApiOrm(entity = "mc_dbconnection_entity", field = "id")
    public long dbId;

    @McApiParam
    public String dbKey;

    /**
     * The pattern needs at least two characters: first a letter, underscore or dollar, then one or
     * more of those or digits. So "db1" passes, while "1db" and "d" fail.
     */
    @McApiParam(regex = "^[A-Za-z_$]+[A-Za-z_$\\d]+$",
            regexMsg = "数据库实例名只能由数字，字母(Aa-Zz)，_（下划线）和$组成,且不能以数字开头")
    public String dbSchema;

    private static Logger LOGGER = LoggerBuilder.gotLogger(AddDataBaseService.class);


    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(getErrorMessage());
        }
        DataCenter dc = DataCenterService.getDataCenterById(this.dcId);
        if (Objects.isNull(dc)) {
            return error(String.format("无法获取数据中心[%s]", this.dcId));
        }
        if(dc.isEnable()){
            return error("不允许对已启用的数据中心进行编辑。");
        }
        List<DataBase> dataBases = dc.getDataBaseList();
        List<String> oldKeys = new ArrayList<>();
        for (DataBase dataBase : dataBases) {
            oldKeys.addAll(dataBase.getIds());
        }
        // Keys that are already used are dropped silently; the call only fails when every
        // requested key is taken.
        List<String> dbKeys = getDiffKey(oldKeys, dbKey);
        if(dbKeys.isEmpty()) {
            return error("无可用的分库标识，传入分库标识已使用。");
        }
        try{
            DataBase dataBase = new DataBase();
            dataBase.setDcId(this.dcId);
            dataBase.setDbId(this.dbId);
            dataBase.setDbinstance(dbSchema);
            dataBase4DbKey(dataBase, dbKeys);
            // The new entry is appended to the existing list and the list is set back, so the save
            // writes the old and new databases together.
            dataBases.add(dataBase);
            dc.setDataBaseList(dataBases);
            saveData(dc);
            Tools.addLog("mc_datacenter_entity","新增","调用创建数据中心接口" +
                    "创建数据中心["+dc.getDcName()+"]成功。");
        }catch(Exception e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
        return success(dc);
    }

    /**
     * Runs the save in a new transaction. On failure it marks rollback, logs the failure and
     * rethrows, so the caller returns the error message.
     */
    private static void saveData(DataCenter dataCenter){
        try (TXHandle h = TX.requiresNew()) {
            try {
                DataCenterService.saveDataCenter(dataCenter, dataCenter.getTenantId());
            } catch (Exception e) {
                h.markRollback();
                Tools.addLog("mc_datacenter_entity","保存",
                        "调用接口保存数据中心["+dataCenter.getDcName()+"]失败");
                throw e;
            }
        }
    }

    /**
     * Throws on the first key with no matching record, before anything is set. Otherwise it stores
     * the keys, the ids looked up from their comma-joined form, and the name of the first key
     * whose record has a non-empty name. If no record has a name, the database name stays unset.
     */
    private static void dataBase4DbKey(DataBase dataBase,List<String> dbKeys) throws Exception {
        for (String key : dbKeys) {
            if(!DbKeyService.isExistNumber(key, null)){
                throw new Exception("该编号["+key+"]的分库标识不存在。");
            }
        }
        String dbKey = String.join(",", dbKeys);
        List<Long> ids = DbKeyService.getIdsByNumbers(dbKey);
        dataBase.setIds(dbKeys);
        dataBase.setSplitList(ids);

        for (String key : dbKeys) {
            DynamicObject object = DbKeyService.getByNumber(key);
            if(object!=null && StringUtils.isNotEmpty(object.getString("name"))){
                dataBase.setDbName(object.getString("name"));
                break;
            }
        }
    }

    // Returns the requested keys that are not already used by the data center
    private static List<String> getDiffKey(List<String> oldKeys,String dbKey) {
        // For used keys [k1, k2] and dbKey "k2,k3" the result is [k3]; the request order is kept.
        List<String> dbKeys = Arrays.stream(dbKey.split(",")).filter(Objects::nonNull).collect(Collectors.toList());
        List<String> keys = new LinkedList<>();
        Map<String, Integer> map = new HashMap<>(oldKeys.size());
        for (String key : oldKeys) {
            map.put(key, 1);
        }
        for (String key : dbKeys) {
            if (map.get(key) == null) {
                keys.add(key);
            }
        }
        return keys;
    }
}
