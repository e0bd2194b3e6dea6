/*
 * Creates, modifies or deletes a machine record in mc_machine_entity, chosen by the operation
 * parameter (default "new") and found by its unique name. Add and modify both check host and port,
 * encrypt the password with Encrypters and record key-file details. Both also run a JschUtils
 * connection test before saving, so a record that fails the test is not written. Delete refuses a
 * machine that is still referenced. Each failure is thrown as an Exception, logged, and returned
 * as an error carrying its message.
 */
package kd.bos.mc.api.service;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.api.ApiResult;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.api.McApiAuth;
import kd.bos.mc.api.McApiParam;
import kd.bos.mc.api.McApiService;
import kd.bos.mc.entity.MachineEntity;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;

@McApiAuth(type = 5)
public class EditMachineService extends McApiService {
    /**
     * The name identifies the machine in all three operations and may be at most 100 characters.
     */
    @McApiParam(length = 100)
    public String name;

    @McApiParam(notNull = false)
    public String operation;

    @McApiParam(notNull = false)
    public String ip;

    @McApiParam(notNull = false)
    public String port;

    @McApiParam(notNull = false)
    public String username;

    /**
     * Bound from the request parameter "password", not from the field name.
     */
    @McApiParam(name = "password",notNull = false)
    public String pwd;

    /**
     * Holds the key file in encoded form; setKeyFile decodes it with Encrypters before parsing it.
     */
    @McApiParam(notNull = false)
    public String keyFile;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(EditMachineService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        if (!super.beforeCustomService(params)) {
            return error(super.getErrorMessage());
        }

        // A missing operation defaults to creating a machine.
        if(StringUtils.isEmpty(operation)){
            operation = "new";
        }

        try {
            if("new".equals(operation)){
                add();
            }else if("modify".equals(operation)){
                modify();
            }else if("delete".equals(operation)){
                delete();
            }else{
                // Any value other than new, modify or delete ends up as an error result through
                // the catch below.
                throw new Exception("不合法的操作类型，请检查参数");
            }
        }catch (Exception e){
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return error(e.getMessage());
        }
        return success(null);
    }

    private void add() throws Exception {
        if(!isHostLegal(ip) || !isPortLegal(port)){
            throw new Exception("ip或端口格式不正确");
        }
        if(StringUtils.isEmpty(username)){
            throw new Exception("机器用户名不能为空，请检查参数");
        }

        // A key file makes the password optional; without one, a password is required.
        boolean isUseKeyFile = StringUtils.isNotEmpty(keyFile);
        if(!isUseKeyFile && StringUtils.isEmpty(pwd)){
            throw new Exception("有必填参数值为空或者没传。");
        }

        // Names must be unique because modify and delete look machines up by name alone.
        if(isNameExist(name)){
            throw new Exception(String.format("名称[%s]已存在",name));
        }

        DynamicObject machine = BusinessDataServiceHelper.newDynamicObject("mc_machine_entity");
        // The same random id is also stored as masterid.
        Long id = CommonUtils.createRandomID();
        machine.set("id", id);
        machine.set("name", name);
        machine.set("ip", ip);
        machine.set("port", port);
        machine.set("loginuser", username);
        machine.set("loginpassword", Encrypters.encode(pwd));
        machine.set("createtime", System.currentTimeMillis());
        machine.set("modifytime", System.currentTimeMillis());
        machine.set("masterid", id);
        machine.set("status", "C");
        machine.set("enable", 1);
        setKeyFile(machine);
        // 校验可以连通后再保存到数据库
        JschUtils jt = new JschUtils(machine);
        jt.test();

        SaveServiceHelper.save(new DynamicObject[]{machine});
        Tools.addLog("mc_machine_entity", "新增", String.format("调用接口新增机器信息[%s]成功",name));
    }

    private void modify() throws Exception {
        // Loads every field declared on MachineEntity so the update writes back a complete record.
        DynamicObject machine = BusinessDataServiceHelper.loadSingle("mc_machine_entity",
                EntityUtils.getAllFieldStr(MachineEntity.class),
                new QFilter[]{new QFilter("name", "=", name)});
        if(Objects.isNull(machine)){
            throw new Exception(String.format("机器信息[%s]不存在",name));
        }

        // Only non-empty parameters overwrite stored values; empty ones keep the current values.
        if (StringUtils.isNotEmpty(ip)) {
            if(!isHostLegal(ip)){
                throw new Exception("ip格式不正确");
            }
            machine.set("ip", ip);
        }
        if(StringUtils.isNotEmpty(port)){
            if(!isPortLegal(port)){
                throw new Exception("端口格式不正确");
            }
            machine.set("port", port);
        }
        if (StringUtils.isNotEmpty(username)) {
            machine.set("loginuser", username);
        }
        if (StringUtils.isNotEmpty(pwd)) {
            machine.set("loginpassword", Encrypters.encode(pwd));
        }
        // Sending only a new password also calls setKeyFile, which then sets usekeyfile to false
        // so that login uses the password. For example, a modify call with pwd set and keyFile
        // empty switches the machine to password login.
        if (StringUtils.isNotEmpty(keyFile) || StringUtils.isNotEmpty(pwd)) {
            setKeyFile(machine);
        }
        // 校验可以连通后再保存到数据库
        JschUtils jt = new JschUtils(machine);
        jt.test();
        // The modification time changes only after the connection test passes.
        machine.set("modifytime", System.currentTimeMillis());

        SaveServiceHelper.update(machine);
        Tools.addLog("mc_machine_entity", "修改", String.format("调用接口修改机器信息[%s]成功",name));
    }

    private void delete() throws Exception {
        DynamicObject machine = MachineService.getMachineByName(name);
        if(Objects.isNull(machine)){
            throw new Exception(String.format("机器[%s]不存在",name));
        }

        // Deletion is refused while other records still reference this machine's id.
        if(MachineService.isMachineUsed(machine.getLong("id"))){
            throw new Exception(String.format("机器[%s]已存在引用",name));
        }

        DeleteServiceHelper.delete("mc_machine_entity",new QFilter[]{new QFilter("id","=",machine.getLong("id"))});
        Tools.addLog("mc_machine_entity", "删除", String.format("调用接口删除机器信息[%s]成功",name));
    }

    /**
     * Sets usekeyfile to true exactly when keyFile is non-empty. In that case it decodes the key
     * and copies the keyfile and privatekey_tag values returned by JschUtils.getKeyInfo. When
     * keyFile is empty, the stored keyfile fields are not touched.
     */
    private void setKeyFile(DynamicObject machine){
        boolean isUseKeyFile = StringUtils.isNotEmpty(keyFile);
        machine.set("usekeyfile",isUseKeyFile);
        if(isUseKeyFile){
            Map<String,String> info = JschUtils.getKeyInfo(Encrypters.decode(keyFile));
            machine.set("keyfile",info.get("keyfile"));
            machine.set("privatekey_tag",info.get("privatekey_tag"));
        }
    }

    private boolean isNameExist(String name){
        return QueryServiceHelper.exists("mc_machine_entity",new QFilter[]{
                new QFilter("name","=",name)
        });
    }

    private boolean isHostLegal(String ip){
        // Accepts any string with at least one character and no character in the CJK Unified
        // Ideographs range, so both hostnames and IP addresses pass.
        String regex = "^[^\\u4e00-\\u9fa5]+$";
        // Null is rejected, as is any string longer than 1000 characters; an empty string fails
        // the regex, which needs at least one character.
        return ip != null && ip.matches(regex) && ip.length() <= 1000;
    }

    private boolean isPortLegal(String port){
        // isDigits rejects null, empty strings and signs, so only plain digits reach parseInt. For
        // example, "22" passes, while "0", "-1" and "70000" fail.
        if(!NumberUtils.isDigits(port)){
            return false;
        }
        int _port = Integer.parseInt(port);
        return _port > 0 && _port <= 65535;
    }
}
