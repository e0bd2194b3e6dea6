/*
 * Re-encrypts the management console's stored secrets. They move from the ciphertext format that
 * Encrypters recognises into the format of a KMS Encrypter loaded by class name. convert runs a
 * fixed sequence: environment, machine, database-connection, common-configuration and
 * self-configuration records are loaded, rewritten and saved inside one new transaction, and then
 * five ZooKeeper nodes are read, rewritten and written back. Every value passes through
 * getNewEncryptData, either whole or, for URL-like values, only from the first known ciphertext
 * prefix onward. Each step appends a count line to singleResults and adds to executedCount, which
 * convert finally joins into executedResult.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.PrefixConstant;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.BaseZookeeperSender;
import kd.bos.mc.utils.zookeeper.SelfZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class KmsDataConvertHelper {

    /**
     * KMS implementation instance created in the constructor; the two Method fields are invoked on
     * it reflectively.
     */
    private Encrypter enc;

    // 数据KMS加密
    private Method encodeMethod;
    // 是否数据KMS加密
    private Method isEncryptedMethod;

    // 自定义加密配置
    private String customConfig;

    // 执行记录
    private int executedCount = 0;
    /**
     * One line per step plus the total appended at the end of convert; never cleared, so repeated
     * convert calls on one instance keep adding lines and counts.
     */
    private List<String> singleResults = new ArrayList<>();
    /**
     * Stays null until convert has finished every step without an exception.
     */
    private String executedResult;

    /**
     * Filled once by the static block with the values of PrefixConstant's fields, in the order
     * getDeclaredFields returns them; getNewUrlData tries them in that order.
     */
    private static final List<String> PREFIXES = new ArrayList<>();

    /**
     * Formatted with the tenant id, e.g. tenant "t1" gives "mc.tenant.t1.data", then appended to
     * the common property path.
     */
    private static final String CONF_PROP_TENANT_DATA = "mc.tenant.%s.data";
    private static final String CONF_PROP_REDIS = "redis.properties";

    private static final String CONF_VAR_REDIS_SESSION = "redis.serversForSession.ip_port";
    private static final String CONF_VAR_REDIS_CACHE = "redis.serversForCache.ip_port";
    private static final String CONF_VAR_MQ_PSD = "mq.server.password";

    private static final String CONF_CUSTOM_ENCRYPT_CONFIG = "kd.bos.encrypt.CustEncryptConfig";

    private static final String SELF_CONF_REDIS = "redisurl";
    /**
     * Keys selected by updateSelfConf; the one equal to SELF_CONF_REDIS gets URL handling, the
     * other is re-encrypted whole.
     */
    private static final String[] SELF_CONF_KEYS = new String[]{"redisurl", "mqpassword"};

    private static final Logger LOGGER = LoggerBuilder.gotLogger(KmsDataConvertHelper.class);

    static {
        try {
            // Passing a non-null object to get works here only for static fields, where the
            // argument is ignored; any failure is logged and PREFIXES keeps whatever was added
            // before it.
            Field[] fields = PrefixConstant.class.getDeclaredFields();
            for (Field field : fields) {
                String prefix = (String) field.get(field.getName());
                PREFIXES.add(prefix);
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error("密文前缀加载失败");
        }
    }

    public KmsDataConvertHelper(String kmsImpl) throws Exception {
        // Instantiates the KMS class through its no-argument constructor; a missing class or
        // constructor propagates to the caller.
        Class<?> cz = Class.forName(kmsImpl);
        enc = (Encrypter) cz.newInstance();
        // encode and isEncrypted are looked up only on the direct superclass of the
        // implementation, so the class must extend the type declaring them or
        // NoSuchMethodException is thrown.
        encodeMethod = enc.getClass().getSuperclass().getDeclaredMethod("encode", String.class);
        isEncryptedMethod = enc.getClass().getSuperclass().getDeclaredMethod("isEncrypted", String.class);
    }

    public void setCustomConfig(String customConfig) {
        this.customConfig = customConfig;
    }

    public String getExecutedResult() {
        return executedResult;
    }

    public void convert() throws Exception {
        // An empty customConfig skips this check; a non-empty one must equal the system property
        // exactly, or nothing is converted.
        if (StringUtils.isNotEmpty(this.customConfig) && !this.customConfig.equals(System.getProperty(CONF_CUSTOM_ENCRYPT_CONFIG))) {
            throw new Exception("自定义加解密参数与系统变量中的值不一致，无法进行数据还原");
        }
        // All database saves share one new transaction; marking rollback before the handle closes
        // undoes every step's save if any step fails, and the exception is rethrown.
        try(TXHandle tx = TX.requiresNew()) {
            try {
                updateEnvironment();
                updateMachine();
                updateDbConnection();

                updateCommonConf();
                updateSelfConf();

                // Runs last, so a failure in any database step stops before any ZooKeeper node is
                // touched.
                updateZk();
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        // Reached only on success; the total leaves out the self-configuration step, which only
        // logs its count.
        this.singleResults.add(String.format("执行总数：%s", this.executedCount));
        this.executedResult = String.join("\n", this.singleResults);
    }

    // 集群管理
    private void updateEnvironment() throws Exception {
        // A null filter loads every environment record; the reported count is the number of
        // environments, not of their entry rows.
        DynamicObject[] ens = BusinessDataServiceHelper.load("mc_environment_entity", "zkpassword,entryentity.value,entryentity.value_tag,entryentity.isencrypt", null);
        for (DynamicObject en : ens) {
            String psd = en.getString("zkpassword");
            if (StringUtils.isNotEmpty(psd)) {
                en.set("zkpassword", getNewEncryptData(psd));
            }
            DynamicObjectCollection cfs = en.getDynamicObjectCollection("entryentity");
            // Each entry row picks its treatment from isencrypt: flagged rows have value and
            // value_tag re-encrypted whole, the others are treated as URLs that may embed
            // ciphertext after a known prefix.
            for (DynamicObject cf : cfs) {
                boolean isEncrypt = cf.getBoolean("isencrypt");
                String val = cf.getString("value");
                String encryptData = isEncrypt ? getNewEncryptData(val) : getNewUrlData(val);
                cf.set("value", encryptData);
                String tagName = "value_tag";
                String tag = cf.getString(tagName);
                String encryptTag = isEncrypt ? getNewEncryptData(tag) : getNewUrlData(tag);
                cf.set(tagName, encryptTag);
            }
        }

        SaveServiceHelper.save(ens);

        int size = ens.length;
        LOGGER.info(String.format("集群管理=>数据转换完成，转换数：%s", size));
        this.singleResults.add(String.format("集群管理：%s", size));
        this.executedCount = this.executedCount + size;
    }

    // 机器管理
    private void updateMachine() throws Exception {
        // Only machines with a login password are loaded; the private key is rewritten only when
        // non-empty.
        DynamicObject[] machines = BusinessDataServiceHelper.load("mc_machine_entity", "loginpassword,privatekey_tag", new QFilter[]{
                new QFilter("loginpassword", "is not null", null)
        });
        for (DynamicObject mac : machines) {
            String psd = mac.getString("loginpassword");
            mac.set("loginpassword", getNewEncryptData(psd));
            String pri = mac.getString("privatekey_tag");
            if (StringUtils.isNotEmpty(pri)) {
                mac.set("privatekey_tag", getNewEncryptData(pri));
            }
        }

        SaveServiceHelper.save(machines);

        int size = machines.length;
        LOGGER.info(String.format("机器管理=>数据转换完成，转换数：%s", size));
        this.singleResults.add(String.format("机器管理：%s", size));
        this.executedCount = this.executedCount + size;
    }

    // 数据库管理
    private void updateDbConnection() throws Exception {
        DynamicObject[] dbs = BusinessDataServiceHelper.load("mc_dbconnection_entity", "password", new QFilter[]{
                new QFilter("password", "is not null", null)
        });
        for (DynamicObject db : dbs) {
            String psd = db.getString("password");
            db.set("password", getNewEncryptData(psd));
        }

        SaveServiceHelper.save(dbs);

        int size = dbs.length;
        LOGGER.info(String.format("数据库管理=>数据转换完成，转换数：%s", size));
        this.singleResults.add(String.format("数据库管理：%s", size));
        this.executedCount = this.executedCount + size;
    }

    // 公共配置
    private void updateCommonConf() throws Exception {
        // Only rows flagged as encrypted with a non-null value are loaded, so plain common
        // settings stay untouched.
        DynamicObject[] cfs = BusinessDataServiceHelper.load("common_conf_entity", "value", new QFilter[]{
                new QFilter("isencrypt", "=", "1"), new QFilter("value", "is not null", null)
        });
        for (DynamicObject cnf : cfs) {
            String val = cnf.getString("value");
            cnf.set("value", getNewEncryptData(val));
        }

        SaveServiceHelper.save(cfs);

        int size = cfs.length;
        LOGGER.info(String.format("公共配置=>数据转换完成，转换数：%s", size));
        this.singleResults.add(String.format("公共配置：%s", size));
        this.executedCount = this.executedCount + size;
    }

    // 自身配置
    private void updateSelfConf() throws Exception {
        DynamicObject[] cfs = BusinessDataServiceHelper.load("mc_selfconf_entity", "key,value", new QFilter[]{
                new QFilter("key", "in", SELF_CONF_KEYS)
        });
        for (DynamicObject cnf : cfs) {
            String key = cnf.getString("key");
            String val = cnf.getString("value");
            if (SELF_CONF_REDIS.equals(key)) {
                cnf.set("value", getNewUrlData(val));
            } else {
                cnf.set("value", getNewEncryptData(val));
            }
        }

        SaveServiceHelper.save(cfs);

        // Unlike the other steps, this count is logged but added neither to singleResults nor to
        // executedCount.
        int size = cfs.length;
        LOGGER.info(String.format("自身配置=>数据转换完成，转换数：%s", size));
    }

    // 自身ZooKeeper
    private void updateZk() throws Exception {
        BaseZookeeperSender zookeeperSender = SelfZookeeperSender.getInstance();
        // The current request's tenant id selects which tenant data node is rewritten.
        String tenantCode = RequestContext.get().getTenantId();

        int size = 0;
        // 公共配置
        String zkKey = String.format("%s%s", zookeeperSender.getCommonPropPath(), String.format(CONF_PROP_TENANT_DATA, tenantCode));
        // Each node is written back right after it is transformed, so an exception partway leaves
        // earlier nodes already updated; size is always 5 when the method returns.
        String zkData = zookeeperSender.getData(zkKey);
        zookeeperSender.setData(zkKey, getNewTenantData(zkData));
        size++;
        zkKey = String.format("%s%s", zookeeperSender.getCommonPropPath(), CONF_PROP_REDIS);
        zkData = zookeeperSender.getData(zkKey);
        zookeeperSender.setData(zkKey, getNewRedisData(zkData));
        size++;
        // 公共变量
        zkKey = String.format("%s%s", zookeeperSender.getCommonVarPath(), CONF_VAR_REDIS_SESSION);
        zkData = zookeeperSender.getData(zkKey);
        zookeeperSender.setData(zkKey, getNewUrlData(zkData));
        size++;
        zkKey = String.format("%s%s", zookeeperSender.getCommonVarPath(), CONF_VAR_REDIS_CACHE);
        zkData = zookeeperSender.getData(zkKey);
        zookeeperSender.setData(zkKey, getNewUrlData(zkData));
        size++;
        zkKey = String.format("%s%s", zookeeperSender.getCommonVarPath(), CONF_VAR_MQ_PSD);
        zkData = zookeeperSender.getData(zkKey);
        zookeeperSender.setData(zkKey, getNewEncryptData(zkData));
        size++;

        LOGGER.info(String.format("自身ZooKeeper=>数据转换完成，转换数：%s", size));
        this.singleResults.add(String.format("自身ZooKeeper：%s", size));
        this.executedCount = this.executedCount + size;
    }

    /**
     * 获取Url新加密数据
     *
     * @param src
     * @return
     */
    private String getNewUrlData(String src) throws Exception {
        // Takes the first prefix in PREFIXES order that occurs anywhere in src, not the earliest
        // occurrence, keeps the text before it and re-encrypts from the prefix to the end; for
        // "host:6379?pwd=" followed by prefixed ciphertext, only the ciphertext part changes. A
        // null src throws NullPointerException.
        for (String prefix : PREFIXES) {
            int idx = src.indexOf(prefix);
            if (idx == -1) {
                continue;
            }
            return src.substring(0, idx) + getNewEncryptData(src.substring(idx));
        }
        // No known prefix means the value is returned unchanged.
        return src;
    }

    /**
     * 获取Redis新加密数据
     *
     * @param src
     * @return
     */
    private String getNewRedisData(String src) throws Exception {
        // An empty node is an error rather than a skip, which aborts updateZk.
        if (StringUtils.isEmpty(src)) {
            throw new Exception("无法获取MC自身Redis连接信息");
        }

        // Each line is handled as a URL; String.split drops trailing empty strings, so trailing
        // newlines are not kept.
        String[] params = src.split("\n");
        List<String> rs = new ArrayList(params.length);
        for (String s : params) {
            rs.add(getNewUrlData(s));
        }
        return String.join("\n", rs);
    }

    /**
     * 获取新租户加密数据
     *
     * @param src
     * @return
     */
    private String getNewTenantData(String src) throws Exception {
        if (StringUtils.isEmpty(src)) {
            throw new Exception("无法获取MC自身租户信息");
        }

        // Expects a JSON array of data-center objects; only instancelist[].dbpassword and
        // esloginfo[].passwd are rewritten, entries without that key are skipped, and non-object
        // elements cause a ClassCastException.
        JSONArray dcs = JSONArray.parseArray(src);
        for (Object o : dcs) {
            JSONObject dc = (JSONObject) o;
            if (Objects.nonNull(dc.get("instancelist"))) {
                JSONArray instances = dc.getJSONArray("instancelist");
                for (Object i : instances) {
                    JSONObject ins = (JSONObject) i;
                    if (Objects.isNull(ins.get("dbpassword"))) {
                        continue;
                    }
                    String psd = ins.getString("dbpassword");
                    ins.put("dbpassword", getNewEncryptData(psd));
                }
            }
            if (Objects.nonNull(dc.get("esloginfo"))) {
                JSONArray esList = dc.getJSONArray("esloginfo");
                for (Object e : esList) {
                    JSONObject es = (JSONObject) e;
                    if (Objects.isNull(es.get("passwd"))) {
                        continue;
                    }
                    String psd = es.getString("passwd");
                    es.put("passwd", getNewEncryptData(psd));
                }
            }
        }

        // The whole array is serialized again, so the node receives fastjson's rendering of the
        // parsed data.
        return dcs.toJSONString();
    }

    /**
     * 获取新加密数据
     *
     * @param src
     * @return
     * @throws Exception
     */
    private String getNewEncryptData(String src) throws Exception {
        try {
            // Values Encrypters does not recognise are returned unchanged; recognised ones are
            // decoded with Encrypters and re-encoded through the KMS implementation.
            if (!Encrypters.isEncrypted(src)) {
                // 旧密文的情况
                return src;
            }
            // 新密文的情况
            return encode(Encrypters.decode(src));
        } catch (Exception e) {
            // Any failure, including inside encode, is rethrown as a new Exception naming the
            // source value, which makes convert roll back.
            throw new Exception(String.format("获取新加密数据失败，数据源为[%s]", src));
        }
    }

    private String encode(String data) throws Exception {
        // Data that still looks encrypted to Encrypters or to the KMS implementation is returned
        // as is, so it is not encrypted twice; otherwise the reflective encode produces the new
        // ciphertext.
        if (Encrypters.isEncrypted(data)) {
            return data;
        }
        if ((boolean) this.isEncryptedMethod.invoke(this.enc, data)) {
            return data;
        }

        return (String) this.encodeMethod.invoke(this.enc, data);
    }

}
