/*
 * Saves a cluster (environment) record after checking its ZooKeeper settings, and keeps the stored
 * passwords encoded. Before the save transaction it rejects guest users, then takes the ZooKeeper
 * address, root path, user and password either from a linked zookeeper record or from the form's
 * own fields. It checks the address format, the root path and a live connection, and cancels the
 * save with a message at the first failure. When all checks pass, it turns the password values in
 * the entry rows into ciphertext, pushes the gray-upgrade flag to ZooKeeper and writes the
 * pod-check settings into the advanced config rows. When the transaction begins, a save records an
 * audit log over monitorFields. After the transaction it writes a config audit for the first
 * selected row and an operation log with the outcome.
 */
package kd.bos.mc.environment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.utils.CommonUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.UserUtils;
import kd.bos.mc.utils.zookeeper.ZookeeperTester;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class EnvironmentSavePlugin extends AbstractOperationServicePlugIn {

    private static final Logger LOGGER = LoggerBuilder.getLogger(EnvironmentSavePlugin.class);
    /**
     * Field keys passed to MCAduitLog.saveOp when a save transaction begins; keys with an
     * "entryentity." prefix name columns of the entry rows.
     */
    private static final String[] monitorFields = new String[]{
            "name", "number", "serviceurl", "zkurl", "zkrootpath", "zkusername", "greencluster",
            "envtype", "zookeeper", "zkpassword", "nacos", "redisselect", "isusekdcloud",
            "bgcluster", "grayupgrade",
            "entryentity.confproperty", "entryentity.value_tag","entryentity.isdelete",
            "entryentity.isencrypt", "appstoremachine", "path",
            "url", "static_rs_machine", "static_rs_path", "xconsoleukey", "xapiclientid", "xapiclientsecret", "region", "pid", "cname", "monitordb", "dbinstance"
    };

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        // 取当前实体的zookeeper属性并更新对应的zkurl，zkroot, zkpassword
        List<ExtendedDataEntity> forms = e.getValidExtDataEntities();
        // Only the first valid entity is checked and rewritten; any further entities in the same
        // batch are not touched by this method.
        ExtendedDataEntity form = forms.get(0);

        // The permission check runs before anything is read, so a guest never triggers the
        // ZooKeeper connection test.
        if(UserUtils.isGuestUser()){
            e.setCancelMessage("当前用户无集群编辑权限。");
            e.cancel = true;
            return;
        }

        String conf_zk_str,conf_zk_root,conf_zk_pwd,conf_zk_username;
        DynamicObject zk = (DynamicObject) form.getValue("zookeeper");
        // With no linked zookeeper record, the form's own zkurl, zkrootpath, zkusername and
        // zkpassword fields are the source.
        if(Objects.isNull(zk)){
            conf_zk_str = (String) form.getValue("zkurl");
            conf_zk_root = (String) form.getValue("zkrootpath");
            conf_zk_username = (String) form.getValue("zkusername");

            //zk根路径去除末尾的'/'
            while(conf_zk_root.length() > 1 && StringUtils.endsWith(conf_zk_root, "/")){
                conf_zk_root = StringUtils.removeEnd(conf_zk_root, "/");
            }
            // The stripped root is written back, so the saved record and the later gray-upgrade
            // sync both see "/kd" rather than "/kd//". A bare "/" is kept because the loop needs a
            // length above one.
            form.setValue("zkrootpath",conf_zk_root);

            String zkPd = (String)form.getValue("zkpassword");
            if(CommonUtils.isCipherText(zkPd)){
                // 说明密码没有被编辑，去数据库中取
                DynamicObject query = QueryServiceHelper.queryOne("mc_environment_entity", "zkpassword", new QFilter[]{new QFilter("id", "=",form.getBillPkId())});
                // The stored ciphertext replaces the placeholder on the form so the placeholder is
                // never persisted; the decoded copy is used only for the connection test.
                String _zkPwd = query.getString("zkpassword");    //数据库中存放的是加密后的密码
                form.setValue("zkpassword",_zkPwd);
                conf_zk_pwd = Encrypters.decode(_zkPwd);
            }else {
                //为前端传入后台的密码做加密处理
                if(kd.bos.util.StringUtils.isNotEmpty(zkPd) && !Encrypters.isEncrypted(zkPd)){
                    form.setValue("zkpassword",Encrypters.encode(zkPd));
                }
                // The tester gets the value as typed, while the form field now holds the encoded
                // form when the input was non-empty plain text.
                conf_zk_pwd = zkPd;
            }

        }else {
            // Linked record: its url, root path, username and stored password are copied onto the
            // form, so the saved record mirrors it. In this branch the root path is not stripped
            // of trailing "/".
            conf_zk_str = zk.getString("url");
            conf_zk_root = zk.getString("rootpath");
            String dwp = zk.getString("password") ;
            String username = zk.getString("username");
            form.setValue("zkurl",conf_zk_str);
            form.setValue("zkrootpath",conf_zk_root);
            form.setValue("zkusername",username);
            form.setValue("zkpassword",dwp);
            conf_zk_username = username;
            conf_zk_pwd = Encrypters.decode(dwp);
        }

        // The three checks run in order: address format and availability, a leading "/" on the
        // root, then a real connection. Each one cancels and returns, so entry encryption, gray
        // sync and pod config never run for a rejected save.
        if (!Tools.checkZKCluster(conf_zk_str)) {
            e.setCancelMessage("配置ZK地址格式错误(ip:port)或集群不可用");
            e.cancel = true;
            return;
        }

        // An empty root path skips the leading-slash check and goes straight to the connection
        // test.
        if (StringUtils.isNoneEmpty( conf_zk_root ) && !(conf_zk_root.startsWith("/"))) {
            e.setCancelMessage("配置ZK根路径必须以'/'开头");
            e.cancel = true;
            return;
        }

        // The connection test uses the decoded password worked out in either branch above.
        ZookeeperTester tester = new ZookeeperTester(conf_zk_str, conf_zk_root, conf_zk_username, conf_zk_pwd);
        if (!tester.test()) {
            e.setCancelMessage("连接失败，请检查zk服务是否可用或zk信息是否正确");
            e.setCancel(true);
            return;
        }

        // 从实体集合中取密码，如果密码没有进行编辑，则取之前从数据库查询出的密文
        DynamicObjectCollection col = (DynamicObjectCollection) form.getValue("entryentity");
        Object id = form.getBillPkId();
        // The bill's primary key lets processCipherText reload stored entry values. The two calls
        // after it re-read the ZooKeeper fields already normalised above and fill advanceconfig,
        // all before the transaction writes the record.
        processCipherText(col,id);

        //集群保存时, 同步/删除集群启用/禁用灰度升级的标记
        syncGrayUpgradeSign(form);
        //集群保存时, 更新pod状态检查配置
        updatePodCheckConfigs(form);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // Only the "save" key writes an audit; any other key does nothing beyond the superclass
        // call.
        switch (operateKey) {
            case "save":
                MCAduitLog.saveOp(e.getDataEntities(), monitorFields);
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (!"save".equals(e.getOperationKey())) {
            return;
        }

        // With no entities there is no number for the log, so nothing is recorded.
        DynamicObject[] entities = e.getDataEntities();
        if(entities.length == 0){
            return;
        }

        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        if(!selectedRows.isEmpty()){
            // The config audit is built from the first selected row only.
            EnvironmentConfigAudit audit = new EnvironmentConfigAudit(selectedRows.get(0));
            audit.auditLog();
        }

        String number = entities[0].getString("number");
        OperationResult or = getOperationResult();
        boolean success = or.isSuccess();
        String msg = String.format("保存集群[%s]成功", number);
        if(!success) {
            // All error and validation messages are joined with newlines. For example, errors "A"
            // and "B" on cluster X give "保存集群[X]失败：A\nB".
            String err = or.getAllErrorOrValidateInfo().stream()
                    .map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n"));
            msg = String.format("保存集群[%s]失败：%s", number, err);
        }
        Tools.addLog("mc_environment_entity", "保存集群", msg);
    }


    /**
     * 处理密码，如果没有编辑，从数据库中取旧数据；
     *         如果有编辑，判断是否已被加密，如果没有则需要加密，
     *               如果已经被加密，则不进行加密
     * 经过本方法的处理，入库的密码字段都为密文
     */
    private void processCipherText(DynamicObjectCollection col, Object billPkId){
        // Each entry row marked isencrypt is brought to an encoded value, and value_tag is set to
        // the empty tag whenever value is replaced. Unmarked rows, and marked rows whose value is
        // empty and not a placeholder, keep their value.
        for (DynamicObject object : col) {
            boolean isEncrypted = object.getBoolean("isencrypt");
            if(!isEncrypted){
                continue;
            }
            String value = object.getString("value");
            String tag = "";
            //新增行
            if(object.getLong("id") == 0) {

                // New row (id 0) still showing the placeholder: the value falls back to the linked
                // confproperty's value as that record holds it, without encoding it again.
                if (CommonUtils.isCipherText(value)) {
                    //页面没有进行编辑
                    String _value = object.getDynamicObject("confproperty").getString("value");
                    object.set("value", _value);
                    object.set("value_tag",tag);
                } else if (StringUtils.isNotEmpty(value)) {

                    String _value;
                    //如果已经加密，用配置项的原值重新加密
                    if (Encrypters.isEncrypted(value)) {
                        // A new row whose value already looks encrypted is not kept; the
                        // confproperty's own value is encoded in its place.
                        _value = Encrypters.encode(object.getDynamicObject("confproperty").getString("value"));
                    }else {  //存入的应该是已经加密的密文
                        _value = Encrypters.encode(value);
                    }

                    object.set("value", _value);
                    object.set("value_tag",tag);
                }
            }
            //修改行
            else {

                if (CommonUtils.isCipherText(value)) {

                    // Existing row with a placeholder: seq is 1-based, so seq 3 reads index 2 of
                    // the stored entry collection. The stored bill is reloaded once for each such
                    // row.
                    int index = object.getInt("seq") - 1;
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "entryentity.value", new QFilter[]{new QFilter("id", "=",billPkId)});
                    if(dynamicObject != null){
                        DynamicObjectCollection _col = dynamicObject.getDynamicObjectCollection("entryentity");
                        String _value = _col.get(index).getString("value");
                        object.set("value", _value);
                        object.set("value_tag",tag);
                    }else {
                        // If no stored bill is found for the id, the confproperty's value is used
                        // instead.
                        String _value = ((DynamicObject) object.get("confproperty")).getString("value");
                        object.set("value", _value);
                        object.set("value_tag",tag);
                    }

                } else if (kd.bos.util.StringUtils.isNotEmpty(value)) {

                    //如果已经加密，保留原值
                    if (Encrypters.isEncrypted(value)) {
                       // An already encrypted value on an existing row is kept as is; the continue
                       // skips the encoding below.
                       object.set("value", value);
                       object.set("value_tag",tag);
                       continue;
                    }
                    String _value = Encrypters.encode(value);
                    object.set("value", _value);
                    object.set("value_tag",tag);
                }
            }
        }
    }

    /**
     * 集群保存时, 同步/删除最新的'灰度升级标记'
     */
    private void syncGrayUpgradeSign(ExtendedDataEntity form){

        String zkUrl, zkRootPath, zkPassword, zkUsername;
        // The ZooKeeper fields are read again from the same two sources. The password is expected
        // in encoded form, matching what the earlier step left on the form, and is decoded only
        // when it is put into the URL.
        DynamicObject zk = (DynamicObject) form.getValue("zookeeper");
        String number = (String) form.getValue("number");
        if(Objects.isNull(zk)){
            zkUrl = (String) form.getValue("zkurl");
            zkRootPath = (String) form.getValue("zkrootpath");
            zkPassword = (String) form.getValue("zkpassword");
            zkUsername = (String) form.getValue("zkusername");
        }else{
            zkUrl = zk.getString("url");
            zkRootPath = zk.getString("rootpath");
            zkPassword = zk.getString("password") ;
            zkUsername = zk.getString("username");
        }
        // Only one trailing "/" is removed here, so "/kd/" becomes "/kd", and a root of "/"
        // becomes the empty string.
        if(zkRootPath.endsWith("/")){
            zkRootPath = zkRootPath.substring(0, zkRootPath.length() - 1);
        }
        // 日志中使用不含密码的地址
        String logZkUrl = zkUrl;
        if(StringUtils.isNotEmpty(zkUsername) && StringUtils.isNotEmpty(zkPassword)){
            // With both user and password set, "host:2181" and root "/kd" become
            // "host:2181/kd/?user=u&password=p". Otherwise the plain address is passed.
            zkUrl = zkUrl + zkRootPath + "/?user=" +zkUsername +"&password=" + Encrypters.decode(zkPassword);
        }

        boolean grayUpgrade = (boolean) form.getValue("grayupgrade");
        try{
            // A failure is only logged, so the save still goes ahead when the flag cannot be
            // pushed.
            GrayAppUtils.deployGrayUpgradeSign(number, zkUrl , zkRootPath, grayUpgrade);
        }catch (Exception e){
            LOGGER.error("同步灰度升级标记位失败, 集群编码:{}, zkUrl:{}, zkRootPath:{}, grayUpgrade:{}", number, logZkUrl ,zkRootPath, grayUpgrade, e);
        }

    }

    /**
     * 更新pod状态检查的配置信息
     */
    private void updatePodCheckConfigs(ExtendedDataEntity dataEntity) {
        int retryTime = (int) dataEntity.getValue("retry_times");
        int interval = (int) dataEntity.getValue("interval");
        DynamicObjectCollection advanceConfigs = (DynamicObjectCollection) dataEntity.getValue("advanceconfig");
        // With no advanceconfig collection, both settings are skipped.
        Optional.ofNullable(advanceConfigs).ifPresent(x -> {
            updatePodCheckConfig(x, "mc.upgrade.restart.podcheck.retrytimes", retryTime);
            updatePodCheckConfig(x, "mc.upgrade.restart.podcheck.interval", interval);
        });
    }

    private void updatePodCheckConfig(DynamicObjectCollection advanceConfigs, String key, int value) {
        // Keys are compared after trimming both sides. The first matching row is updated;
        // otherwise a new row is appended with the trimmed key. The value is stored as text, so 3
        // becomes "3".
        DynamicObject advanceConfig = advanceConfigs.stream().filter(x -> StringUtils.equals(x.getString("advancekey").trim(), key.trim()))
                .findFirst()
                .orElse(null);
        if (advanceConfig == null) {
            advanceConfig = advanceConfigs.addNew();
            advanceConfig.set("advancekey", key.trim());
        }
        advanceConfig.set("advancevalue", String.valueOf(value));
    }
}
