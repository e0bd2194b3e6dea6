/*
 * Stores and recovers a data key's work key, either in one encrypted field or, when a storage
 * scheme is enabled, as sub-keys spread over storage media. The static setEncrypted picks the path
 * from the currently enabled mc_kms_save record and records that scheme's number on the data key.
 * getEncrypted reverses this: it reads the number, loads sub-keys through the DB implementation
 * and recombines them once at least door of them are available. It then RSA-encrypts the plain key
 * with the given private key. Subclasses supply loadDistribute and saveDistribute; instances carry
 * the helper, the account id, a save timestamp and the collected error messages.
 */
package kd.bos.mc.kms.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.DataKeySaveHelper;
import kd.bos.mc.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <h1>数据密钥存储服务</h1>
 *
 * 未启用存储方案时，工作密钥加密后保存在数据密钥(mc_kms_data_key)的加密字段中；
 * 启用存储方案(mc_kms_save)后，工作密钥按门限拆分为子密钥，分别保存到各存储介质，数据密钥只记录方案编码。
 */
public abstract class KmsDataKeySaveService {

    private static final String ENTITY_SAVE = "mc_kms_save";
    /**
     * Fields loaded for a scheme when its entry rows are not needed; dbinfo holds a JSON array of
     * storage databases.
     */
    private static final String SAVE_FIELDS = "number,creator,enable,door,dbinfo,createtime";
    private static final String ENTRY_DB = "dbsources";

    /**
     * 数据密钥的加密字段、存储方案字段
     */
    private static final String FIELD_ENCRYPTED = "encrypted";
    private static final String FIELD_SAVE_NUMBER = "savenumber";

    /**
     * Built from the scheme and, when saving, from the work-key bytes as well.
     */
    protected DataKeySaveHelper dks;

    /**
     * 管理中心账套id，用于区分存储表
     */
    protected long mcId;

    /**
     * 保存时间(SQL 时间戳格式)
     */
    protected String time;

    /**
     * Messages gathered while distributing; getPlainWorkKey joins them with ； into its exception
     * when too few sub-keys load.
     */
    protected List<String> errorMessages = new ArrayList<>(4);

    /**
     * Package-private, so only classes in this package construct it. The request context's account
     * id must parse as a long, or a NumberFormatException is thrown.
     */
    KmsDataKeySaveService(DataKeySaveHelper dks) {
        this.dks = dks;
        this.mcId = Long.parseLong(RequestContext.get().getAccountId());
        this.time = DateUtils.getDate(new Date());
    }

    /**
     * 从各存储介质加载子密钥
     *
     * @return x 值与子密钥的对应
     */
    abstract Map<Integer, byte[]> loadDistribute(DynamicObject dk) throws Exception;

    /**
     * 将子密钥分别保存到各存储介质
     */
    abstract void saveDistribute(DynamicObject dk) throws Exception;

    /**
     * 获取当前启用的存储方案
     *
     * @param withEntry 是否按数据库信息填充存储介质分录(用于界面展示)；无启用方案时返回新方案
     */
    public static DynamicObject getCurrentSaveConfig(boolean withEntry) {
        // Without entries, this returns the enabled scheme as loaded, and setEncrypted treats a
        // null result as no scheme.
        QFilter[] enabled = new QFilter[]{new QFilter("enable", "=", true)};
        if (!withEntry) {
            return BusinessDataServiceHelper.loadSingle(ENTITY_SAVE, SAVE_FIELDS, enabled);
        }
        DynamicObject current = QueryServiceHelper.queryOne(ENTITY_SAVE, "id", enabled);
        if (Objects.isNull(current)) {
            return BusinessDataServiceHelper.newDynamicObject(ENTITY_SAVE);
        }
        DynamicObject sc = BusinessDataServiceHelper.loadSingle(current.get("id"), ENTITY_SAVE);
        DynamicObjectCollection dbs = sc.getDynamicObjectCollection(ENTRY_DB);
        // Persisted entry rows are discarded and rebuilt from dbinfo, e.g. [{"id":5,"ins":"a"}]
        // yields one row with connection 5 and instance a.
        dbs.clear();
        String dbInfo = sc.getString("dbinfo");
        if (StringUtils.isEmpty(dbInfo)) {
            return sc;
        }
        for (Object o : JSONArray.parseArray(dbInfo)) {
            JSONObject info = (JSONObject) o;
            DynamicObject db = dbs.addNew();
            db.set("dbsource", DbConnectionService.getDbConnection(info.getLongValue("id")));
            db.set("dbinstance", info.getString("ins"));
        }
        return sc;
    }

    /**
     * Looks a scheme up by number whether or not it is enabled, so keys saved under a scheme that
     * is no longer enabled can still be read.
     */
    public static DynamicObject getSaveConfig(String number) {
        return BusinessDataServiceHelper.loadSingle(ENTITY_SAVE, SAVE_FIELDS,
                new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 设置数据密钥的加密字段：按当前存储方案保存工作密钥
     *
     * @param dk           数据密钥，须已有id
     * @param plainWorkKey 工作密钥明文
     */
    public static void setEncrypted(DynamicObject dk, String plainWorkKey) throws Exception {
        DynamicObject sc = getCurrentSaveConfig(false);
        if (Objects.isNull(sc)) {
            // With no enabled scheme, the key is encoded directly and the scheme number cleared,
            // so getPlainWorkKey takes the decode path.
            dk.set(FIELD_ENCRYPTED, Encrypters.encode(plainWorkKey));
            dk.set(FIELD_SAVE_NUMBER, null);
            return;
        }
        DataKeySaveHelper helper = new DataKeySaveHelper(sc, plainWorkKey.getBytes(StandardCharsets.UTF_8));
        // Sub-keys are written before the scheme number is set on dk; dk itself is not saved here,
        // so the caller must persist it.
        new KmsDKSaveDBImpl(helper).saveDistribute(dk);
        dk.set(FIELD_SAVE_NUMBER, sc.getString("number"));
    }

    /**
     * 获取用数据中心私钥加密的工作密钥
     */
    public static String getEncrypted(DynamicObject dk, PrivateKey prk) throws Exception {
        return RSAEncrypterUtil.encrypt(getPlainWorkKey(dk), prk);
    }

    private static String getPlainWorkKey(DynamicObject dk) throws Exception {
        String number = dk.getString(FIELD_SAVE_NUMBER);
        // An empty scheme number means the key was kept in the encrypted field.
        if (StringUtils.isEmpty(number)) {
            return Encrypters.decode(dk.getString(FIELD_ENCRYPTED));
        }
        DynamicObject sc = getSaveConfig(number);
        if (Objects.isNull(sc)) {
            throw new Exception(String.format("数据密钥存储方案[%s]不存在", number));
        }
        KmsDataKeySaveService service = new KmsDKSaveDBImpl(new DataKeySaveHelper(sc));
        Map<Integer, byte[]> subKeys = service.loadDistribute(dk);
        int door = sc.getInt("door");
        // Recombining needs at least door sub-keys; e.g. with door 3 and only 2 loaded, the
        // exception lists the collected load errors.
        if (subKeys.size() < door) {
            throw new Exception(String.format("可用子密钥数[%s]小于门限值[%s]：%s", subKeys.size(), door,
                    String.join("；", service.errorMessages)));
        }
        return new String(DataKeySaveHelper.combine(subKeys), StandardCharsets.UTF_8);
    }
}
