/*
 * Creates, edits or deletes a database-split template record in mc_datacenter_db_rule, keyed by
 * the number parameter, from a request map that carries name, parent and a dbinfo map.
 * doCustomService loads the template once and then branches on operation. The new and modify
 * branches both pass the dbinfo map to setDbInfo, which rewrites the template's entryentity rows,
 * and they save only when it reports that every split key exists. Each dbinfo entry maps a
 * database name to a comma-separated list of split-key numbers.
 */
package kd.bos.mc.api.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditDbCenterTemplateService extends McApiService {

  /**模板编码*/
  @McApiParam
  public String number;

  /**操作，new：新增 delete：删除 modify：修改 */
  @McApiParam
  public String operation;

  private final static Logger LOGGER = LoggerBuilder.gotLogger(EditDbCenterTemplateService.class);

  @SuppressWarnings("unchecked")
  @Override
  public ApiResult doCustomService(Map<String, Object> map) {
    if (!super.beforeCustomService(map)) {
      return error(getErrorMessage());
    }
    try {
      String name = (String)map.get("name");//模板名称
      String parentid = (String)map.get("parent");//父节点ID
      Map<String, String> dbInfos = (Map<String, String>)map.get("dbinfo");

      boolean isLeaf = false;
      // The template is loaded up front because every branch needs it: delete and modify require
      // it to exist, and new requires it to be absent.
      DynamicObject template = BusinessDataServiceHelper.loadSingle("mc_datacenter_db_rule", "number,name,modifytime,enable,isleaf,level,status,parent,createtime,dbname,dbkey", new QFilter[]{
        new QFilter("number", QCP.equals, number)
      });
      if ("delete".equals(this.operation)) {
        if (Objects.isNull(template)) {
          return error("模板编码不存在");
        }
        // Without dbinfo the whole template is deleted; with dbinfo only the named database rows
        // are removed.
        if (Objects.isNull(dbInfos)) {
          DeleteServiceHelper.delete("mc_datacenter_db_rule", new QFilter[]{
            new QFilter("number", QCP.equals, this.number)
          });
          return success("删除模板成功", null);
        }
        DynamicObjectCollection dbs = template.getDynamicObjectCollection("entryentity");
        List<String> dbName = new ArrayList<>();
        for (DynamicObject db : dbs) {
          dbName.add(db.getString("dbname"));
        }
        // Every requested name must already be a row, otherwise nothing is removed; for example,
        // rows {db1, db2} with a request of {db1, db3} fail here.
        if (!dbName.containsAll(dbInfos.keySet())) {
          return error("有数据库名不存在");
        }
        dbs.removeIf(dynamicObject -> dbInfos.containsKey(dynamicObject.getString("dbname")));

        SaveServiceHelper.save(new DynamicObject[]{template});
        return success("删除分库信息成功", null);
      }

      if ("new".equals(this.operation)) {
        if (Objects.nonNull(template)) {
          return error("该编码已存在");
        }
        if (StringUtils.isEmpty(name) || Objects.isNull(dbInfos)) {
          return error("有必填参数值为空或者没传。");
        }
        template = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_rule");
        // With no parent the template stays a top-level node, with isleaf false and level 0.
        if (!StringUtils.isEmpty(parentid)) {
          DynamicObject parent = QueryServiceHelper.queryOne("mc_datacenter_db_rule", "id,parent", new QFilter[]{
            new QFilter("id", QCP.equals, parentid)
          });
          // The parent must exist and have parent 0, meaning it is itself top-level, so templates
          // nest at most two levels deep and the child becomes a leaf at level 1.
          if (Objects.isNull(parent) || 0L != parent.getLong("parent")) {
            return error("父节点不存在或父节点不能为二级子节点");
          }
          isLeaf = true;
        }
        template.set("name", name);
        template.set("number", this.number);
        // id must be set before masterid so that getPkValue returns this new random id.
        template.set("id", CommonUtils.createRandomID());
        template.set("masterid", template.getPkValue());
        template.set("enable", CommonUtils.getBooleanValue(true));

        template.set("isleaf", isLeaf);
        template.set("level", (isLeaf ? 1 : 0));
        template.set("status", "C");
        if (isLeaf) {
          template.set("parent", Long.parseLong(parentid));
        }
        template.set("modifytime", new Date());

        // If a split key is unknown, the method returns before the save, so the new record is
        // never written.
        if (!setDbInfo(dbInfos, template)) {
          return error("有分库标识不存在");
        }

        SaveServiceHelper.save(new DynamicObject[]{template});
        return success("新增成功",null);
      }

      if ("modify".equals(this.operation)) {
        if (Objects.isNull(template)) {
          return error("模板编码不存在");
        }
        if (Objects.isNull(dbInfos)) {
          return error("有必填参数值为空或者没传。");
        }

        if (!setDbInfo(dbInfos, template)) {
          return error("有分库标识不存在");
        }

        SaveServiceHelper.save(new DynamicObject[]{template});
        return success("修改成功",this.number);
      }
      return error("该操作不存在");
    } catch (Exception e) {
      LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
      return error(e.getMessage());
    }
  }

  /**
   * Merges dbInfos into the template's entryentity. For each database name it reuses the row with
   * the same dbname or appends a new one, then clears that row's dbkey collection and refills it.
   * The given keys therefore replace the old ones, while rows for names not in the map stay as
   * they were. It returns false at the first split-key number that DbKeyService does not know,
   * leaving the in-memory template partly changed; callers then skip the save.
   */
  private boolean setDbInfo(Map<String, String> dbInfos, DynamicObject template) {
    DynamicObjectCollection dbs = template.getDynamicObjectCollection("entryentity");
    for (Map.Entry<String, String> dbInfo : dbInfos.entrySet()) {
      String name = dbInfo.getKey();
      DynamicObject data = null;
      for (DynamicObject db : dbs) {
        if (name.equals(db.getString("dbname"))) {
          data = db;
          break;
        }
      }
      if (data == null)
        data = dbs.addNew();
      DynamicObjectCollection numbers = data.getDynamicObjectCollection("dbkey");
      numbers.clear();

      // The value is split on commas and trimmed, so "k1, k2" yields "k1" and "k2".
      String[] dbkeys = dbInfo.getValue().split(",");
      List<String> collect = Arrays.stream(dbkeys).map(String::trim).collect(Collectors.toList());
      for (String dbkey : collect) {
        if (!DbKeyService.isExistNumber(dbkey, null)) {
          return false;
        }
        DynamicObject db = numbers.addNew();
        // Each dbkey entry references the split-key record by its primary key.
        db.set("fbaseDataId", DbKeyService.getByNumber(dbkey).getPkValue());
      }
      data.set("dbname", name);
      data.set("dbkey", numbers);
    }
    return true;
  }
}
