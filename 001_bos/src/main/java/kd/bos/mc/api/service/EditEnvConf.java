/*
 * Adds, changes or removes configuration entries on one cluster record in mc_environment_entity,
 * chosen by clusterNumber, from a map of configuration numbers to values. doCustomService loads
 * the cluster into a field and dispatches to add, modify or delete. Each of these works on the
 * cluster's entryentity rows, saves the cluster and writes a log entry. getCommonConfMap checks
 * that every requested number exists in common_conf_entity, and getConfValue uses those
 * definitions to decide whether to encrypt a value. Any exception, including an unknown operation,
 * is logged and returned as an error.
 */
package kd.bos.mc.api.service;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 集群配置增删改接口
 */

@McApiAuth(type = 5)
public class EditEnvConf extends McApiService {
  @McApiParam
  public String clusterNumber;//集群编码

  @McApiParam
  public String operation;//操作方式

  @McApiParam(name = "config")
  public Map<String, Object> configs;//集群配置项，key：配置编码；value：配置值

  /**
   * Shared state that doCustomService sets before dispatch and that add, modify and delete read.
   */
  private DynamicObject cluster;

  private final static Logger LOGGER = LoggerBuilder.gotLogger(EditEnvConf.class);

  public ApiResult doCustomService(Map<String, Object> params) {
    if (!super.beforeCustomService(params)) {
      return error(getErrorMessage());
    }

    if (configs.isEmpty()) {
      return error("集群配置信息不能为空");
    }

    cluster = BusinessDataServiceHelper.loadSingle("mc_environment_entity",
            "entryentity.seq,entryentity.confproperty,entryentity.value,entryentity.value_tag,entryentity.isdelete,entryentity.isencrypt",
            new QFilter[]{
              new QFilter("number", QCP.equals, clusterNumber)
            });

    try {
      if ("new".equals(operation)) {
        add();
      } else if ("modify".equals(operation)) {
        modify();
      } else if ("delete".equals(operation)) {
        delete();
      } else {
        // Thrown inside the try so that an unknown operation takes the same error path as a failed
        // edit.
        throw new Exception("不合法的操作类型，请检查参数");
      }
    } catch (Exception e) {
      LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
      return error(e.getMessage());
    }

    return success(null);
  }

  private void add() throws Exception {
    Map<String, Object> src = new HashMap<>(this.configs);

    DynamicObjectCollection cfs = cluster.getDynamicObjectCollection("entryentity");
    // Throws before any row is added if a requested number is not a common configuration.
    Map<String, DynamicObject> commonConfMap = getCommonConfMap();
    List<String> clusterCnfKeys = cfs.stream().map(c -> c.getDynamicObject("confproperty").getString("number")).collect(Collectors.toList());

    String key, value;
    DynamicObject commonConf;
    for (Map.Entry<String, Object> e : src.entrySet()) {
      key = e.getKey();
      // Numbers the cluster already has are skipped rather than overwritten; modify is the path
      // for changing them.
      if (clusterCnfKeys.contains(key)) {
        continue;
      }
      commonConf = commonConfMap.get(key);
      if (Objects.isNull(commonConf)) {
        continue;
      }

      // A null request value yields null here, so no row is added for it.
      value = getConfValue(key, e.getValue(), commonConfMap);
      if (Objects.isNull(value)) {
        continue;
      }

      DynamicObject data = cfs.addNew();
      data.set("confproperty", commonConf);
      data.set("value", value);
      data.set("value_tag", value);
      data.set("isencrypt", commonConf.getString("isencrypt"));
      data.set("isdelete", true);
    }

    // Renumbers seq from 1 over all rows in collection order, so the rows added above are numbered
    // after the existing ones.
    for (int i = 0; i < cfs.size(); i++) {
      cfs.get(i).set("seq", i + 1);
    }

    SaveServiceHelper.save(new DynamicObject[]{cluster});
    Tools.addLog("mc_environment_entity", "编辑集群",
            String.format("调用接口新增集群配置%s成功", configs.keySet()));
  }

  private void modify() throws Exception {
    Map<String, Object> src = new HashMap<>(this.configs);

    Map<String, DynamicObject> commonConfMap = getCommonConfMap();
    DynamicObjectCollection cfs = cluster.getDynamicObjectCollection("entryentity");
    for (DynamicObject cf : cfs) {

      String number = cf.getDynamicObject("confproperty").getString("number");
      // remove consumes each matched number from the copy, so whatever remains afterwards is a
      // number the cluster lacks. Cluster rows not named in the request get null here and keep
      // their value.
      String value = getConfValue(number, src.remove(number), commonConfMap);

      if (Objects.isNull(value)) {
        continue;
      }
      cf.set("value", value);
      cf.set("value_tag", value);
    }

    // The exception is thrown before the save, so no change is persisted when any number is
    // unknown to the cluster.
    if (!src.isEmpty()) {
      Set<String> invalidCfs = src.keySet();
      throw new Exception(String.format("部分配置项%s在集群配置中不存在", invalidCfs));
    }

    SaveServiceHelper.save(new DynamicObject[]{cluster});
    Tools.addLog("mc_environment_entity", "编辑集群",
            String.format("调用接口编辑集群配置%s成功", configs.keySet()));
  }

  private void delete() throws Exception {
    Map<String, Object> src = new HashMap<>(configs);

    DynamicObjectCollection cfs = cluster.getDynamicObjectCollection("entryentity");

    Iterator<DynamicObject> iterator = cfs.iterator();
    String number;
    DynamicObject cf;
    Object value;
    while (iterator.hasNext()) {
      cf = iterator.next();

      number = cf.getDynamicObject("confproperty").getString("number");
      // A row is removed when its number is in the request with a non-null value.
      value = src.remove(number);
      if (Objects.nonNull(value)) {
        iterator.remove();
      }
    }

    if (!src.isEmpty()) {
      Set<String> invalidCfs = src.keySet();
      throw new Exception(String.format("部分配置项%s在集群配置中不存在", invalidCfs));
    }

    // seq is renumbered after removals so it stays contiguous; for example, deleting the second of
    // rows 1, 2, 3 leaves 1, 2.
    for (int i = 0; i < cfs.size(); i++) {
      cfs.get(i).set("seq", i + 1);
    }

    SaveServiceHelper.save(new DynamicObject[]{cluster});
    Tools.addLog("mc_environment_entity", "编辑集群",
            String.format("调用接口删除集群配置%s成功", configs.keySet()));
  }

  /**
   * Returns null when the value is null or the number has no common definition. Otherwise it
   * returns the value as text, encoded with Encrypters when the definition is marked isencrypt and
   * the text is not already encrypted, so a value sent back in encrypted form is not encoded
   * twice.
   */
  private String getConfValue(String key, Object value, Map<String, DynamicObject> commonConfMap) {
    if (Objects.isNull(value)) {
      return null;
    }
    DynamicObject conf = commonConfMap.get(key);
    if (Objects.isNull(conf)) {
      return null;
    }
    boolean isEncrypt = conf.getBoolean("isencrypt");

    String rs = String.valueOf(value);
    return isEncrypt && !Encrypters.isEncrypted(rs) ? Encrypters.encode(rs) : rs;
  }

  private Map<String, DynamicObject> getCommonConfMap() throws Exception {
    Set<String> targetKeys = this.configs.keySet();

    DynamicObject[] commonCfs = BusinessDataServiceHelper.load("common_conf_entity",
            "id,number,isencrypt",
            new QFilter[]{
              new QFilter("number", QCP.in, targetKeys)
            });
    Map<String, DynamicObject> rs = new HashMap<>(commonCfs.length);

    for (DynamicObject data : commonCfs) {
      rs.put(data.getString("number"), data);
    }

    Set<String> commons = rs.keySet();
    // Every requested number must be found; for example, requesting a and b when only a exists
    // throws an exception listing [b].
    List<String> invalidCfs = targetKeys.stream().filter(key -> !commons.contains(key)).collect(Collectors.toList());
    if (!invalidCfs.isEmpty()) {
      throw new Exception(String.format("部分配置项%s在公共配置项中不存在", invalidCfs));
    }
    return rs;
  }

}
