/*
 * Adds, renames or deletes a split-key record in mc_dbkey_entity identified by the key parameter,
 * and operation defaults to new when it is empty. Before branching, the method checks whether the
 * key exists and, if it does, which data centers reference its id in
 * mc_datacenter_db_entity.db_split. Modify and delete are refused while any such reference exists.
 * On success each operation writes a log entry naming the action and the key.
 */
package kd.bos.mc.api.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditDbKeyService extends McApiService {

  @McApiParam
  public String key;

  @McApiParam
  public String name;

  @McApiParam(notNull = false)
  public String operation;

  private final static Logger LOGGER = LoggerBuilder.gotLogger(EditDbKeyService.class);

  @Override
  public ApiResult doCustomService(Map<String, Object> params) {
    if (!super.beforeCustomService(params)) {
      return error(getErrorMessage());
    }
    try {
      if (StringUtils.isEmpty(operation)) {
        operation = "new";
      }
      Date time = new Date();

      // dbKey is read only when isExist is true.
      DynamicObject dbKey = DbKeyService.getByNumber(key);
      boolean isExist = DbKeyService.isExistNumber(key, null);
      boolean isAssociated = false;
      String datacenters = "";
      if (isExist) {
        long id = dbKey.getLong("id");
        // db_split holds comma-separated ids, and the four patterns match the id alone, first,
        // last or in the middle. For example, id 12 matches "12", "12,34", "34,12" and "5,12,34"
        // but not "123".
        DynamicObject[] dbSources = BusinessDataServiceHelper.load("mc_datacenter_db_entity", "datacenterid", new QFilter[]{
          new QFilter("db_split", QCP.equals, String.valueOf(id)).or("db_split", QCP.like, id + ",%")
            .or("db_split", QCP.like, "%," + id).or("db_split", QCP.like, "%," + id + ",%")
        });
        if (dbSources.length != 0) {
          isAssociated = true;

          StringBuilder _datacenters = new StringBuilder();
          for (DynamicObject dbSource : dbSources) {
            _datacenters.append(dbSource.get("datacenterid"));
            _datacenters.append(", ");
          }
          // Drops the trailing separator, so "dc1, dc2, " becomes "dc1, dc2".
          datacenters = org.apache.commons.lang3.StringUtils.removeEnd(_datacenters.toString(), ", ");
        }
      }

      if ("new".equals(operation)) {
        if (isExist) {
          return error("分库标识[" + key + "]已存在");
        }

        // The first character must be a letter, _, $ or ., and at least one more character must
        // follow, which may also be a digit, so a key is at least two characters long.
        if (!Tools.validateValue(key, "^[A-Za-z_$.]+[A-Za-z_$.\\d]+$")) {
          return error("分库标识只能由数字，字母(Aa-Zz)，_（下划线），.（英文句号）和$组成,且不能以数字开头。");
        }
        if (key.length() > 30 || name.length() > 100) {
          return error("分库标识长度不能超过30，名称长度不能超过100");
        }

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mc_dbkey_entity");
        dynamicObject.set("number", key);
        dynamicObject.set("name", name);
        dynamicObject.set("modifytime", time);
        dynamicObject.set("createtime", time);
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", 1);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

      } else if ("modify".equals(operation)) {
        if (!isExist) {
          return error("分库标识[" + key + "]不存在");
        }
        if (isAssociated) {
          return error(String.format("存在数据中心[%s]已关联该标识，不可修改", datacenters));
        }

        DynamicObject dynamicObject = DbKeyService.getByNumber(key);
        dynamicObject.set("name", name);
        dynamicObject.set("modifytime", time);
        // Only name and modifytime change; the number stays the same.
        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});

      } else if ("delete".equals(operation)) {
        if (!isExist) {
          return error("分库标识[" + key + "]不存在");
        }
        if (isAssociated) {
          return error(String.format("存在数据中心[%s]已关联该标识，不可删除", datacenters));
        }
        DeleteServiceHelper.delete("mc_dbkey_entity", new QFilter[]{
          new QFilter("number", QCP.equals, key)
        });
      } else {
        return error("操作[" + operation + "]不存在");
      }
      // This point is reached only for the three known operations, so the switch just maps
      // operation to the Chinese label used in the log text.
      String _operation = "";
      switch (this.operation) {
        case "new" : _operation = "新增"; break;
        case "modify": _operation = "修改"; break;
        case "delete": _operation = "删除"; break;
        default: break;
      }
      Tools.addLog("mc_tenants", "编辑", "调用编辑分库标识接口"+_operation+"分库标识["+key+"]成功。");
      return success(null);
    } catch (Exception e) {
      LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
      return error(e.getMessage());
    }
  }

}
