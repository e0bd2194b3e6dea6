/*
 * Backs the encryption key settings form: it loads the stored settings, shows the fields for the
 * chosen key mode, saves changes and can re-encrypt existing data. On bind, setData reads the
 * children of the encrypter.properties node in the common config store, with JVM system properties
 * taking priority and locking their fields. Saving takes two confirmations. It then writes the
 * settings to the config store and pushes them, as key=value lines, to the Zookeeper node. The
 * page cache keeps the mode that was loaded and an un-converted flag; the convert action and
 * beforeClosed both read them.
 */
package kd.bos.mc.resource;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.encrypt.core.MatchableEncrypter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.KmsDataConvertHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.zookeeper.BaseZookeeperSender;
import kd.bos.mc.utils.zookeeper.SelfZookeeperSender;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 加密密钥管理
 */
public class KmsFormPlugin extends AbstractFormPlugin {

    // 公共属性-控件
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_TIPS = "tips";
    private static final String FIELD_ENCRYPT = "encrypt";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_LENGTH = "length";
    private static final String FIELD_MODE = "mode";
    private static final String FIELD_SM4_MODE = "sm4mode";
    private static final String FIELD_CUSTOM_IMPL = "customimpl";
    /**
     * Each *_tag field is copied into its plain counterpart by propertyChanged, so code that reads
     * or saves values uses only the plain fields.
     */
    private static final String FIELD_CUSTOM_IMPL_TAG = "customimpl_tag";
    private static final String FIELD_CUSTOM_CONFIG = "customconfig";
    private static final String FIELD_CUSTOM_CONFIG_TAG = "customconfig_tag";
    private static final String FIELD_KMS_IMPL = "kmsimpl";
    private static final String FIELD_KMS_IMPL_TAG = "kmsimpl_tag";

    // 按钮
    private static final String BUTTON_SAVE = "save";
    /**
     * Only save and convert are handled in itemClick; close is used as a confirm callback id when
     * leaving the page with data still unconverted.
     */
    private static final String BUTTON_CONVERT = "convert";
    private static final String BUTTON_CLOSE = "close";

    // 页面缓存
    private static final String CACHE_CURRENT_TYPE = "currentType";
    /**
     * Holds "true" after a save that needs historical data conversion. It is cleared by a
     * successful convert, by a later save that needs none, or by confirming the close.
     */
    private static final String CACHE_CURRENT_UN_CONVERTED = "currentUnConverted";

    // 密钥管理模式
    private static final String TYPE_DEFAULT = "default";
    private static final String TYPE_KD_KMS = "kdkms";
    private static final String TYPE_CUSTOM = "custom";

    // 加密方式
    private static final String ENCRYPT_AES128 = "aes128";
    private static final String ENCRYPT_AES256 = "aes256";
    /**
     * The encrypt value is compared only against sm4; aes128 and aes256 are told apart by whether
     * they contain "aes", and then only by length.
     */
    private static final String ENCRYPT_SM4 = "sm4";

    // 加密初始化向量模式 随机模式
    private static final String ENCRYPT_IV_MODE_RANDOM = "random";

    // 密钥长度
    private static final int LENGTH_128 = 128;
    private static final int LENGTH_256 = 256;

    // 配置常量
    private static final String CONF_PROP = "encrypter.properties";
    /**
     * Used both as the number of the config node whose children hold the settings and as the
     * suffix of the Zookeeper node path.
     */
    private static final String CONF_DEFAULT = "kd_bos_encrypt_default";
    private static final String CONF_ENCRYPT_IV_MODE = "kd_bos_encrypt_iv_mode";
    private static final String CONF_KEY_LENGTH = "kd_bos_encrypt_keyLength";
    private static final String CONF_SM4_ALGORITHM = "kd_bos_encrypt_sm4Algorithm";
    private static final String CONF_AES_ALGORITHM = "kd_bos_encrypt_aesAlgorithm";
    private static final String CONF_IS_ENABLE_CUSTOM = "kd_bos_encrypt_IsEnableCustEncrypt";
    private static final String CONF_CUSTOM_ENCRYPT_CONFIG = "kd_bos_encrypt_CustEncryptConfig";
    private static final String CONF_CUSTOM_KEY_MANAGER = "kd_bos_encrypt_keyManager";
    /**
     * These two keys are kept in the config store for this form only; send2MC removes them before
     * writing to Zookeeper.
     */
    private static final String CONF_TYPE = "mc.kms.type";
    private static final String CONF_IMPL = "mc.kms.impl";

    // 密钥算法实现类
    private static final String ENCRYPT_IMPL_DABC = "kd.bos.encrypt.impl.DAbcEncrypter";
    /**
     * getTargetImpl maps modes to classes: default gives DAbcEncrypter, kdkms gives KAESEncrypter
     * or KSM4Encrypter, and custom gives whatever class name the form holds.
     */
    private static final String ENCRYPT_IMPL_AES = "kd.bos.encrypt.impl.KAESEncrypter";
    private static final String ENCRYPT_IMPL_SM4 = "kd.bos.encrypt.impl.KSM4Encrypter";

    /**
     * Appended to "save" to form the id of the first save confirmation, "savesecond"; the second
     * confirmation then uses plain "save".
     */
    private static final String CALLBACK_SECOND = "second";

    /**
     * Display labels for each mode, used only by getConvertTips; an unknown mode shows as "null".
     */
    private static final Map<String, String> TYPE_MAP = new HashMap<String, String>() {{
        put(TYPE_DEFAULT, "保持旧模式");
        put(TYPE_KD_KMS, "苍穹密钥管理模式");
        put(TYPE_CUSTOM, "自定义密钥管理模式");
    }};

    private static final Logger LOGGER = LoggerBuilder.gotLogger(KmsFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterBindData(EventObject e) {
        setData();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change row is read, since this is a single-record form.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            case FIELD_TYPE:
                setFields((String) newValue);
                break;
            case FIELD_ENCRYPT:
                String val = (String) newValue;
                // Each encryption choice resets the key length before the mode fields are shown or
                // hidden, because setModeVisible reads the new encrypt value from the model.
                setLength(val);
                setModeVisible();
                break;
            case FIELD_CUSTOM_CONFIG_TAG:
                this.getModel().setValue(FIELD_CUSTOM_CONFIG, newValue);
                break;
            case FIELD_KMS_IMPL_TAG:
                this.getModel().setValue(FIELD_KMS_IMPL, newValue);
                break;
            case FIELD_CUSTOM_IMPL_TAG:
                this.getModel().setValue(FIELD_CUSTOM_IMPL, newValue);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case BUTTON_SAVE:
                // Validation failures come back as exceptions, and their messages are shown as
                // tips.
                try {
                    checkMustInput();
                } catch (Exception e) {
                    this.getView().showTipNotification(e.getMessage());
                    return;
                }

                // If nothing changed, the save is reported as done with nothing written and no
                // confirmation.
                if (!this.getModel().getDataChanged()) {
                    this.getView().showSuccessNotification("保存成功！（密钥配置未变更）");
                    return;
                }

                String targetImpl = getTargetImpl();
                // Checks that the target implementation class can be loaded in this JVM before
                // switching to it. For custom mode this is the class name typed into the form.
                try {
                    Class.forName(targetImpl);
                } catch (ClassNotFoundException e) {
                    this.getView().showMessage("管理中心未加载当前模式实现类，无法切换", targetImpl, null);
                    return;
                }

                // 确认
                this.getView().showConfirm("密钥配置参数一旦设置并启用后，不能再修改，"
                                + "否则历史数据无法解密。确定更改？", MessageBoxOptions.YesNo
                        , new ConfirmCallBackListener(key + CALLBACK_SECOND));
                break;
            case BUTTON_CONVERT:
                String type = (String) this.getModel().getValue(FIELD_TYPE);
                String customImpl = (String) this.getModel().getValue(FIELD_CUSTOM_IMPL);
                // In custom mode conversion needs an implementation class, and every conversion
                // needs the form to be saved. This way the helper works from the same values that
                // were persisted.
                if (TYPE_CUSTOM.equals(type) && StringUtils.isEmpty(customImpl)) {
                    this.getView().showTipNotification("请先指定自定义算法实现类，并保存");
                    return;
                }

                if (this.getModel().getDataChanged()) {
                    this.getView().showTipNotification("请先保存当前配置，再执行数据还原");
                    return;
                }

                this.getView().showConfirm("将使用指定算法还原历史数据，请确认"
                        , this.getConvertTips()
                        , MessageBoxOptions.YesNo, null, new ConfirmCallBackListener(key));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Any answer other than Yes ends here for every callback id, so a No on the close warning
        // leaves the page open.
        if (!MessageBoxResult.Yes.equals(event.getResult())) {
            return;
        }

        switch (callBackId) {
            case BUTTON_SAVE:
                try {
                    this.save();
                    // The config store is written before Zookeeper. If the push fails after save
                    // succeeds, the error is shown but the stored values stay written.
                    this.send2MC();
                    this.getView().showSuccessNotification("保存成功！重启管理中心后生效");
                    // Clearing the dirty flag makes a second save with no edits report success
                    // without writing again.
                    this.getModel().setDataChanged(false);

                    // 旧模式或新模式为自定义时，需要进行数据还原
                    if (this.isNeedConvert()) {
                        // 未执行数据还原
                        this.getPageCache().put(CACHE_CURRENT_UN_CONVERTED, "true");
                    } else {
                        this.getPageCache().remove(CACHE_CURRENT_UN_CONVERTED);
                    }
                } catch (Exception e) {
                    this.getView().showErrorNotification(String.format("保存失败：%s", e.getMessage()));
                }
                break;
            case BUTTON_SAVE + CALLBACK_SECOND:
                this.getView().showConfirm("保存后，新的密钥配置在重启管理中心后生效，请再次确认", MessageBoxOptions.YesNo
                        , new ConfirmCallBackListener(BUTTON_SAVE));
                break;
            case BUTTON_CONVERT:
                try {
                    this.getView().showLoading(new LocaleString("正在恢复..."));
                    // The target class and custom config come from the current form values, which
                    // the itemClick checks require to be saved.
                    KmsDataConvertHelper convertHelper = new KmsDataConvertHelper(this.getTargetImpl());
                    String type = (String) this.getModel().getValue(FIELD_TYPE);
                    if (TYPE_CUSTOM.equals(type)) {
                        String customConfig = (String) this.getModel().getValue(FIELD_CUSTOM_CONFIG);
                        convertHelper.setCustomConfig(customConfig);
                    }

                    convertHelper.convert();
                    // The flag is cleared only after convert returns; on failure it stays set, and
                    // leaving the page still asks for confirmation.
                    this.getPageCache().remove(CACHE_CURRENT_UN_CONVERTED);
                    this.getView().showSuccessNotification("历史数据恢复完成");
                    this.getView().showMessage("历史数据恢复完成，执行结果请查看详情"
                            , convertHelper.getExecutedResult(), null);
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    String msg = String.format("历史数据恢复失败：%s", e.getMessage());
                    Tools.addLog("mc_kms_config", "数据还原", msg);
                    this.getView().showErrorNotification(msg);
                } finally {
                    // Runs after success and after failure, so the loading mask is always removed.
                    this.getView().hideLoading();
                }
                break;
            case BUTTON_CLOSE:
                // The flag is removed before close so that beforeClosed, which runs again during
                // close, does not cancel it a second time.
                this.getPageCache().remove(CACHE_CURRENT_UN_CONVERTED);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // A missing value parses as false, so the page closes normally unless a save set the flag.
        String covertExecuted = this.getPageCache().get(CACHE_CURRENT_UN_CONVERTED);
        if (Boolean.parseBoolean(covertExecuted)) {
            this.getView().showConfirm("未执行数据还原，部分历史数据可能无法使用，确认离开？"
                    , MessageBoxOptions.YesNo, new ConfirmCallBackListener(BUTTON_CLOSE));
            // Cancels this close. A Yes on the dialog closes the page later through the close
            // callback.
            e.setCancel(true);
        }
    }

    private void setFields(String type) {
        // Exactly one group is visible for each known type: the tip for default, the key settings
        // for kdkms, and the custom fields for custom. An unknown type hides all three.
        this.getView().setVisible(TYPE_DEFAULT.equals(type), FIELD_TIPS);
        this.getView().setVisible(TYPE_KD_KMS.equals(type)
                , FIELD_ENCRYPT, FIELD_KEY, FIELD_LENGTH, FIELD_MODE);
        this.getView().setVisible(TYPE_CUSTOM.equals(type)
                , FIELD_KMS_IMPL, FIELD_CUSTOM_IMPL, FIELD_CUSTOM_CONFIG);
        this.setModeVisible();
    }

    private void setModeVisible() {
        String type = (String) this.getModel().getValue(FIELD_TYPE);
        String encrypt = (String) this.getModel().getValue(FIELD_ENCRYPT);
        boolean isSm4 = TYPE_KD_KMS.equals(type) && ENCRYPT_SM4.equals(encrypt);
        // The AES mode field also shows when kdkms is chosen with no encryption value, because
        // only sm4 is excluded.
        boolean isAes = TYPE_KD_KMS.equals(type) && !ENCRYPT_SM4.equals(encrypt);
        this.getView().setVisible(isSm4, FIELD_SM4_MODE);
        this.getView().setVisible(isAes, FIELD_MODE);
    }

    private void setLength(String encrypt) {
        // The length follows the algorithm and cannot be edited: aes256 gives 256, while aes128,
        // sm4 or an empty value give 128.
        int length = LENGTH_128;
        if (ENCRYPT_AES256.equals(encrypt)) {
            length = LENGTH_256;
        }
        this.getModel().setValue(FIELD_LENGTH, length);
        this.getView().setEnable(false, FIELD_LENGTH);
    }

    private void setData() {
        JSONObject prop = this.getData();
        // A store with no mc.kms.type entry opens in default mode. The loaded type is cached so
        // later code can compare it with the type chosen in the form.
        Object type = prop.getOrDefault(CONF_TYPE, TYPE_DEFAULT);
        this.getPageCache().put(CACHE_CURRENT_TYPE, type.toString());
        this.getModel().setValue(FIELD_TYPE, type);
        this.setEncryptAndLength(prop);
        this.setMode(prop);
        // Each stored value is written to both the plain field and its tag field, so the two start
        // out the same.
        this.getModel().setValue(FIELD_CUSTOM_IMPL, prop.get(CONF_IMPL));
        this.getModel().setValue(FIELD_CUSTOM_IMPL_TAG, prop.get(CONF_IMPL));
        this.getModel().setValue(FIELD_CUSTOM_CONFIG, prop.get(CONF_CUSTOM_ENCRYPT_CONFIG));
        this.getModel().setValue(FIELD_CUSTOM_CONFIG_TAG, prop.get(CONF_CUSTOM_ENCRYPT_CONFIG));
        this.getModel().setValue(FIELD_KMS_IMPL, prop.get(CONF_CUSTOM_KEY_MANAGER));
        this.getModel().setValue(FIELD_KMS_IMPL_TAG, prop.get(CONF_CUSTOM_KEY_MANAGER));

        // 控制jvm参数配置的字段不可编辑
        String keyManager = System.getProperty(CONF_CUSTOM_KEY_MANAGER);
        if (StringUtils.isNotEmpty(keyManager)) {
            this.getModel().setValue(FIELD_KMS_IMPL, keyManager);
            this.getModel().setValue(FIELD_KMS_IMPL_TAG, keyManager);
            this.getView().setEnable(false, FIELD_KMS_IMPL);
        }
        String customConfig = System.getProperty(CONF_CUSTOM_ENCRYPT_CONFIG);
        if (StringUtils.isNotEmpty(customConfig)) {
            this.getModel().setValue(FIELD_CUSTOM_CONFIG, customConfig);
            this.getModel().setValue(FIELD_CUSTOM_CONFIG_TAG, customConfig);
            this.getView().setEnable(false, FIELD_CUSTOM_CONFIG);
        }
        try {
            // The extension factory is reached by reflection, and its method name is used exactly
            // as spelled. If a "customdefault" MatchableEncrypter extension is registered, its
            // class name is filled in and the field is locked.
            Class<?> efClass = Class.forName("kd.bos.extension.ExtensionFactory");
            Method method = efClass.getDeclaredMethod("getExtensionFacotry", Class.class);
            Object factory = method.invoke(efClass, MatchableEncrypter.class);
            Method extMethod = factory.getClass().getDeclaredMethod("getExtension", String.class);
            MatchableEncrypter impl = (MatchableEncrypter) extMethod.invoke(factory, "customdefault");
            if (Objects.nonNull(impl)) {
                String implClass = impl.getClass().getName();
                this.getModel().setValue(FIELD_CUSTOM_IMPL, implClass);
                this.getModel().setValue(FIELD_CUSTOM_IMPL_TAG, implClass);
                this.getView().setEnable(false, FIELD_CUSTOM_IMPL);
            }
        } catch (Exception e) {
            // Any failure here, including a missing factory class, is only logged, and the stored
            // custom implementation is kept.
            LOGGER.error(String.format("Getting customdefault error:%s", e.getMessage()));
        }
    }

    private void setEncryptAndLength(JSONObject prop) {
        String encrypt = ENCRYPT_AES128;
        // getIntValue returns 0 when the key is missing, and this is read as 128.
        int length = prop.getIntValue(CONF_KEY_LENGTH);
        if (length == 0) {
            length = LENGTH_128;
        }
        String encryptImpl = System.getProperty(CONF_DEFAULT);
        // A system property for the default implementation overrides the stored value and locks
        // the encryption choice.
        if (StringUtils.isNotEmpty(encryptImpl)) {
            this.getView().setEnable(false, FIELD_ENCRYPT);
        } else {
            encryptImpl = prop.getString(CONF_DEFAULT);
        }
        // Example: the stored implementation is KAESEncrypter with length 256, which gives aes256.
        // The SM4 class gives sm4 whatever the length. With no implementation set, it stays aes128
        // even if a length of 256 is stored.
        if (StringUtils.isNotEmpty(encryptImpl)) {
            if (encryptImpl.equalsIgnoreCase(ENCRYPT_IMPL_SM4)) {
                encrypt = ENCRYPT_SM4;
            } else if (length == LENGTH_256) {
                encrypt = ENCRYPT_AES256;
            }
        }
        this.getModel().setValue(FIELD_ENCRYPT, encrypt);
        this.getModel().setValue(FIELD_LENGTH, length);
    }

    private void setMode(JSONObject prop) {
        // This reads only the stored default implementation, not the system property that
        // setEncryptAndLength prefers.
        String encryptImpl = prop.getString(CONF_DEFAULT);
        if (StringUtils.isEmpty(encryptImpl)) {
            return;
        }

        String mode = encryptImpl.equalsIgnoreCase(ENCRYPT_IMPL_SM4)
                ? prop.getString(CONF_SM4_ALGORITHM)
                : prop.getString(CONF_AES_ALGORITHM);
        if (StringUtils.isEmpty(mode)) {
            return;
        }
        if (encryptImpl.equalsIgnoreCase(ENCRYPT_IMPL_SM4)) {
            // The SM4 mode is stored in upper case and shown in lower case; getConfigs2Save
            // converts it back to upper case when saving.
            this.getModel().setValue(FIELD_SM4_MODE, mode.toLowerCase());
            return;
        }
        // The AES mode field refers to a data entity, so the stored algorithm name is turned into
        // its id through KmsService.
        this.getModel().setValue(FIELD_MODE, KmsService.getModeId(mode));
    }

    private JSONObject getData() {
        JSONObject rs = new JSONObject();
        DynamicObjectCollection values = CommonConfService.getValuesByParentNumber(CONF_PROP);
        if (values.isEmpty()) {
            return rs;
        }

        for (DynamicObject conf : values) {
            String value = conf.getString("value");
            // Entries that are commented out are still loaded, and every '#' in the value is
            // removed, not only the leading one. Keys come from each entry's number.
            if (value.startsWith("#")) {
                // 去除注释符号
                value = value.replaceAll("#", StringUtils.getEmpty());
            }
            rs.put(conf.getString("number"), value);
        }
        return rs;
    }

    private void checkMustInput() throws Exception {
        String type = (String) getModel().getValue(FIELD_TYPE);
        if (TYPE_KD_KMS.equals(type)) {
            String encrypt = (String) getModel().getValue(FIELD_ENCRYPT);
            boolean isAes = !ENCRYPT_SM4.equals(encrypt);
            Object mode = getModel().getValue(FIELD_MODE);
            String sm4Mode = (String) getModel().getValue(FIELD_SM4_MODE);
            // kdkms needs the mode that matches the algorithm: the AES mode entity for aes128 or
            // aes256, and the SM4 mode string for sm4.
            if ((isAes && Objects.isNull(mode)) || (!isAes && StringUtils.isEmpty(sm4Mode))) {
                throw new Exception("加密模式不能为空。");
            }
        }
        if (TYPE_CUSTOM.equals(type)) {
            String customConfig = (String) getModel().getValue(FIELD_CUSTOM_CONFIG);
            if (StringUtils.isEmpty(customConfig)) {
                throw new Exception("自定义加密参数不能为空。");
            }
        }
    }

    private void save() throws Exception {
        // The parent node is found or created first, so the key entries always have a parent id to
        // go under.
        long parentId = this.getOrSaveParent();
        CommonConfService.saveKmsConfig(this.getConfigs2Save(), parentId);
    }

    private long getOrSaveParent() throws Exception {
        DynamicObject conf = CommonConfService.getByNumber(CONF_PROP);
        // If the encrypter.properties node already exists it is reused. Otherwise a new non-leaf
        // node is created under config/common/prop, with both timestamps set to the same moment.
        if (Objects.nonNull(conf)) {
            return conf.getLong("id");
        }

        long parentId = this.getPropNodeId();
        conf = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
        conf.set("parent", String.valueOf(parentId));
        conf.set("number", CONF_PROP);
        conf.set("name", CONF_PROP);
        conf.set("isleaf", "0");
        conf.set("mcuse", "1");
        conf.set("inheritnature", 2);
        Date now = new Date();
        conf.set("createtime", now);
        conf.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{conf});
        // The primary key is read after save, which assigns it to the new entity.
        return (Long) conf.getPkValue();
    }

    private long getPropNodeId() throws Exception {
        // The path is walked one level at a time from root_id, through config and common, to prop.
        // An id of 0 means that level is missing, and the walk stops with a message naming the
        // missing node.
        long id = CommonConfService.getIdByParentAndNumber("root_id", "config");
        if (id == 0) {
            throw new Exception("公共配置项无[config]节点");
        }
        id = CommonConfService.getIdByParentAndNumber(String.valueOf(id), "common");
        if (id == 0) {
            throw new Exception("公共配置项无[common]节点");
        }
        id = CommonConfService.getIdByParentAndNumber(String.valueOf(id), "prop");
        if (id == 0) {
            throw new Exception("公共配置项无[prop]节点");
        }
        return id;
    }

    private void send2MC() throws Exception {
        BaseZookeeperSender zookeeperSender = SelfZookeeperSender.getInstance();
        // The node path is the sender's common property path with encrypter.properties appended.
        String zkKey = String.format("%s%s", zookeeperSender.getCommonPropPath()
                , CONF_PROP);
        Map<String, Object> configs2Save = this.getConfigs2Save();
        // 排除管理中心自用的配置项，不写入zookeeper
        configs2Save.remove(CONF_TYPE);
        configs2Save.remove(CONF_IMPL);
        // Default mode keeps only mc.kms.type, which is then removed, so the node is written with
        // an empty string.
        String propValue = StringUtils.getEmpty();
        if (!configs2Save.isEmpty()) {
            Set<Map.Entry<String, Object>> entries = configs2Save.entrySet();
            List<String> confValues = new ArrayList<>(entries.size());
            for (Map.Entry<String, Object> entry : entries) {
                // Example for kdkms with aes256: lines such as
                // kd_bos_encrypt_default=kd.bos.encrypt.impl.KAESEncrypter and
                // kd_bos_encrypt_keyLength=256, one per entry. The order depends on the HashMap.
                confValues.add(String.format("%s=%s", entry.getKey(), entry.getValue()));
            }
            propValue += String.join("\n", confValues);
        }
        zookeeperSender.setData(zkKey, propValue);
    }

    private Map<String, Object> getConfigs2Save() {
        Map<String, Object> configs2Save = new HashMap<>();
        String type = (String) getModel().getValue(FIELD_TYPE);
        // The mode is always saved. Other keys are added only for kdkms or custom, and default
        // adds none.
        configs2Save.put(CONF_TYPE, type);

        switch (type) {
            case TYPE_KD_KMS:
                // kdkms always saves random IV mode and the length field, and turns off the
                // custom-encryption switch.
                configs2Save.put(CONF_IS_ENABLE_CUSTOM, false);
                String encrypt = (String) getModel().getValue(FIELD_ENCRYPT);
                boolean isAes = encrypt.contains("aes");
                configs2Save.put(CONF_DEFAULT, isAes ? ENCRYPT_IMPL_AES : ENCRYPT_IMPL_SM4);
                configs2Save.put(CONF_KEY_LENGTH, getModel().getValue(FIELD_LENGTH));
                configs2Save.put(CONF_ENCRYPT_IV_MODE, ENCRYPT_IV_MODE_RANDOM);

                if (isAes) {
                    DynamicObject mode = (DynamicObject) getModel().getValue(FIELD_MODE);
                    // The AES mode is saved under the number of the chosen mode entity, and the
                    // SM4 mode as its upper-case string.
                    configs2Save.put(CONF_AES_ALGORITHM, mode.getString("number"));
                } else {
                    String mode = (String) getModel().getValue(FIELD_SM4_MODE);
                    configs2Save.put(CONF_SM4_ALGORITHM, mode.toUpperCase());
                }
                break;
            case TYPE_CUSTOM:
                configs2Save.put(CONF_IS_ENABLE_CUSTOM, true);
                configs2Save.put(CONF_CUSTOM_ENCRYPT_CONFIG, getModel().getValue(FIELD_CUSTOM_CONFIG));
                // The implementation class is saved under mc.kms.impl, which is not sent to
                // Zookeeper. The key manager is saved only when the form holds a value for it.
                configs2Save.put(CONF_IMPL, getModel().getValue(FIELD_CUSTOM_IMPL));

                String kmImpl = (String) getModel().getValue(FIELD_KMS_IMPL);
                if (StringUtils.isNotEmpty(kmImpl)) {
                    configs2Save.put(CONF_CUSTOM_KEY_MANAGER, kmImpl);
                }
                break;
            case TYPE_DEFAULT:
                break;
            default:
                break;
        }
        return configs2Save;
    }

    private String getConvertTips() {
        // "Original mode" is the type cached when the page was loaded, not the type most recently
        // saved.
        String currentType = this.getPageCache().get(CACHE_CURRENT_TYPE);
        String type = (String) getModel().getValue(FIELD_TYPE);
        List<String> tips = new ArrayList<>();
        tips.add("原模式：" + TYPE_MAP.get(currentType));
        tips.add("新模式：" + TYPE_MAP.get(type));
        tips.add("目标算法实现类：" + this.getTargetImpl());
        // The last line lists the fixed areas that conversion affects, as shown to the user.
        tips.add("影响范围：管理中心/苍穹数据源，数据库管理，机器管理，公共配置加密项，集群管理");
        return String.join("\n", tips);
    }

    private String getTargetImpl() {
        String type = (String) getModel().getValue(FIELD_TYPE);
        if (TYPE_DEFAULT.equals(type)) {
            return ENCRYPT_IMPL_DABC;
        }

        if (TYPE_CUSTOM.equals(type)) {
            return (String) getModel().getValue(FIELD_CUSTOM_IMPL);
        }

        String encrypt = (String) getModel().getValue(FIELD_ENCRYPT);
        // Both aes128 and aes256 map to KAESEncrypter. Only the length setting separates them.
        boolean isAes = encrypt.contains("aes");
        return isAes ? ENCRYPT_IMPL_AES : ENCRYPT_IMPL_SM4;
    }

    private boolean isNeedConvert() {
        String currentType = this.getPageCache().get(CACHE_CURRENT_TYPE);
        String type = (String) getModel().getValue(FIELD_TYPE);
        // Conversion is flagged when custom mode is involved on either side. Example: moving from
        // default to kdkms gives false, and from default to custom gives true.
        return TYPE_CUSTOM.equals(currentType) || TYPE_CUSTOM.equals(type);
    }
}
