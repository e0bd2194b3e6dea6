/*
 * Loads the monitor database connection for the environment of the given ZooKeeper sender, checks
 * that it can be reached, and publishes it as JSON to a ZooKeeper node. The constructor reads the
 * settings and validates them, and it throws KDException if validation fails. deploy2Zk then
 * writes the node, but only when the stored JSON differs from the current settings. When no
 * monitor database is configured, the helper is marked empty and deploy2Zk only logs a warning.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.DbType;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.MCDBType;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * @Description 获取monitor数据库信息
 */
public class MonitorDeployHelper {
    private final static Logger logger = LoggerBuilder.gotLogger(MonitorDeployHelper.class);
    private final static String NODE = "/runtime/monitor/config/dbConfig";
    /**
     * 节点 /runtime/monitor/config/dbConfig. 详细内容如下：
     * {
     * 	"userName": "",		--> monitor数据中心数据库连接账号
     * 	"dbName": "",			--> monitor数据中心数据库实例名
     * 	"ip": "203.0.113.25",	--> monitor数据中心数据库连接IP
     * 	"port": 3368,			--> monitor数据中心数据库连接端口
     * 	"password": "",		--> monitor数据中心数据库连接密码
     * 	"dbType": "",			--> monitor数据中心数据库类型
     * 	"enumDbType": "",		--> monitor数据中心数据库类型名称
     * 	"isModify": true
     * }
     **/
    private String envNum;
    private String dbName;
    private Integer dbTypeCode;
    private String ip;
    private Integer port;
    private String dbType;
    private String userName;
    private String psd;
    private DefaultZookeeperSender zookeeperSender;
    /**
     * True when the environment has no "monitordb" reference; every other connection field then
     * stays null.
     */
    private boolean isEmpty;

    public MonitorDeployHelper(DefaultZookeeperSender zookeeperSender) {
        this.envNum = zookeeperSender.getEnvNum();
        DynamicObject monitorDbInfo = EnvironmentService.getMonitorDbInfo(envNum);
        DynamicObject db = DynamicObjectUtils.getDynamicObject(monitorDbInfo,"monitordb");
        this.zookeeperSender = zookeeperSender;
        if (Objects.nonNull(db)) {
            // The instance name comes from the outer record, not from the database record, and it
            // must be set before isConnectable runs, because that check rejects a blank name.
            this.dbName = DynamicObjectUtils.getString(monitorDbInfo, "dbinstance");
            //校验DB的连接信息
            isConnectable(db);
            // TDSQL gets the fixed code 17 and the literal name. Every other type takes its ks
            // type code and resolves the name through DbType.
            MCDBType mcdbType = MCDBType.getByDbName(db.getString("dbtype"));
            if(mcdbType == MCDBType.TDSQL){
                dbTypeCode = 17;
                dbType = "TDSQL";
            }else{
                dbTypeCode = mcdbType.getKsType();
                dbType = DbType.getName(dbTypeCode);
            }
            this.ip = db.getString("ip");
            this.port = db.getInt("port");
            this.userName = db.getString("username");
           this.psd = db.getString("password");
            isEmpty = false;
        } else {
            isEmpty = true;
        }
    }

    public void deploy2Zk() {
        if(isEmpty){
            logger.warn("未配置monitor数据源信息.");
            return;
        }
        // The parts are concatenated with no separator added. For example, a root path "/r/" and
        // envNum "dev" give "/r/dev/runtime/monitor/config/dbConfig".
        String key = zookeeperSender.getZkRootPath() + envNum + NODE;
        JSONObject confJson = getConfJson();
        String value = confJson.toJSONString();
        try {
            String oldData = zookeeperSender.getDataOrDefault(key);
            // A missing or unparsable old value ends up as null here, and checkModify then treats
            // it as changed.
            JSONObject oldJson = JSONObject.parseObject(oldData);
            if(checkModify(oldJson)) {
                //跟老的配置不一样，则重新覆盖
                zookeeperSender.setData(key, value);
            }
        } catch (Exception e) {
            ErrorCode error = new ErrorCode(String.valueOf(609),
                    String.format("monitor数据库配置信息[%s]发布失败", key));
            logger.error(error.getMessage(),
                    ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 获取监控运行库配置对应实例名
     */
    public String getDbName(){
        return this.dbName;
    }

    private JSONObject getConfJson() {
        JSONObject confJson = new JSONObject();
        confJson.put("dbName", dbName);
        confJson.put("dbType", dbTypeCode);
        confJson.put("enumDbType", dbType);
        confJson.put("ip", ip);
        confJson.put("port", port);
        confJson.put("userName", userName);
        confJson.put("password", psd);
        // Always published as true and never compared by checkModify, so it alone never triggers a
        // rewrite.
        confJson.put("isModify", true);
        return confJson;
    }

    /**
     * Returns true when no old JSON exists. Otherwise it compares seven fields with null-safe
     * equality, so a port stored as 3368 against a current 3368 counts as unchanged.
     */
    private boolean checkModify(JSONObject oldData) {
        if((Objects.isNull(oldData) ^ isEmpty) || Objects.isNull(oldData)){
            //有一个为null，代表与原始的配置肯定不一样，进行替换
            return true;
        }
        String oldName = oldData.getString("dbName");
        Integer oldType = oldData.getInteger("dbType");
        String oldEnumDbType = oldData.getString("enumDbType");
        String oldIp = oldData.getString("ip");
        Integer oldPort = oldData.getInteger("port");
        String oldUserName = oldData.getString("userName");
        String oldPsd = oldData.getString("password");
        //任意对应字段发生改变，则需要重新覆盖
        return !Objects.equals(oldName, this.dbName) || !Objects.equals(oldType, this.dbTypeCode) || !Objects.equals(oldEnumDbType, this.dbType)
                || !Objects.equals(oldIp, this.ip) || !Objects.equals(oldPort, this.port) || !Objects.equals(oldUserName, this.userName) || !Objects.equals(oldPsd, this.psd);
    }

    /**
     * 校验连接的DB的存储过程信息
     */
    private void isConnectable(DynamicObject conn) {
        // Requires dbName to be assigned already; the constructor guarantees this ordering.
        if(StringUtils.isBlank(dbName)){
            throw new KDException("monitor配置信息异常，monitor实例名为空");
        }
        String instanceName = conn.getString("instancename");
        SqlHelper sqlHelper = new SqlHelper(conn);

        // Both the server's own instance and the configured monitor database must exist, or
        // construction fails.
        if(!sqlHelper.dbExists(instanceName) || !sqlHelper.dbExists(dbName)){
            throw new KDException("monitor配置信息异常，无法链接到配置的monitor数据源");
        }

        try {
             //存储过程校验
             String error = DbExecHelper.checkProcedures(sqlHelper,dbName);
            if(StringUtils.isNotEmpty(error)) {
                throw new KDException("monitor配置信息异常，" + error);
            }
        } catch (KDException kdException){
            throw kdException;
        } catch (Exception e) {
            throw new KDException("monitor配置信息异常，" + e.getMessage());
        }
    }
}
