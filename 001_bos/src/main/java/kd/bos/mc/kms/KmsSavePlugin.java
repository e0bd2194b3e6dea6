/*
 * Backs the form for creating or editing a master key, showing only the fields that fit the chosen
 * key type and the agreement checkbox, both when data is bound and when either value changes. The
 * tenant picker is limited to tenants of the selected cluster, and picking a cluster clears any
 * chosen tenant. Once a key already has data keys, its cluster is locked and tenants that still
 * reference it cannot be unbound. On Save, a blank number is filled in, the record is validated
 * and a KmsHelper is built, and any failure shows a notification and cancels the save; a log entry
 * is written after a successful save.
 */
package kd.bos.mc.kms;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.DynamicObjectUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

/**
 * 表单插件：主密钥新增或编辑
 *
 */
public class KmsSavePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final String FIELD_AGREEMENT = "agreement";
    private static final String FIELD_CUSTOM_CONFIG = "customconfig";
    private static final String FIELD_CUSTOM_TIPS = "customtips";
    private static final String FIELD_KMS_IMPL = "kmsimpl";
    private static final String FIELD_KEY_FILE = "keyfile";

    private static final String PANEL_TIPS = "customtipspanel";

    /**
     * Values of the model's "type" field: 1 needs encrypt and mode, 2 needs the agreement checkbox
     * plus custom config and the implementation class, 3 needs an uploaded key file.
     */
    private static final int TYPE_COSMIC = 1;
    private static final int TYPE_CUSTOM = 2;
    private static final int TYPE_IMPORT = 3;

    private static final Logger LOGGER = LoggerBuilder.gotLogger(KmsHelper.class);

    @Override
    public void registerListener(EventObject e) {
        // The cluster picker gets an after-select listener so the tenant can be reset, and the
        // tenant picker gets a before-select listener so its list can be filtered by cluster.
        BasedataEdit cluster = this.getControl("cluster");
        cluster.addAfterF7SelectListener(this);
        BasedataEdit tenant = this.getControl("tenant");
        tenant.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs only for new records, so edited records keep the tips text they were stored with.
        this.getModel().setValue(FIELD_CUSTOM_TIPS, "您可以自定义密钥导入，导入前请仔细阅读参考文档。");
    }

    @Override
    public void afterBindData(EventObject e) {
        //根据主密钥类型，显示/隐藏不同的字段
        this.setType(this.getModel().getValue("type"));
        //控制【自定义密钥；开启参数】显示/隐藏
        this.setAgreement(this.getModel().getValue(FIELD_AGREEMENT));
        //已被使用的主密钥，集群字段不能编辑
        this.setClusterEnable();
        // 重置数据变更标记
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change row is read, and a null new value (a cleared field) returns early,
        // leaving the current visibility as it is.
        Object value = e.getChangeSet()[0].getNewValue();
        if (Objects.isNull(value)) {
            return;
        }
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "type":
                setType(value);
                break;
            case FIELD_AGREEMENT:
                setAgreement(value);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals(fieldKey, "tenant")) {
            DynamicObject cluster = (DynamicObject) this.getModel().getValue("cluster");
            // Without a cluster there is nothing to filter tenants by, so the picker is cancelled
            // instead of listing every tenant.
            if (cluster == null) {
                this.getView().showTipNotification("请先选择集群。");
                e.setCancel(true);
                return;
            }
            long clusterId = cluster.getLong("id");
            String methodName = "setCustomQFilters";
            try {
                QFilter filter = new QFilter("cluster", "=", clusterId);
                List<QFilter> filters = Collections.singletonList(filter);
                // 通过反射设置基础资料的自定义过滤条件
                Method method = e.getClass().getDeclaredMethod(methodName, List.class);
                method.invoke(e, filters);
            } catch (Exception ex) {
                LOGGER.error("方法{}调用失败：{}", methodName, ex.getMessage());
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control ctrl = (Control) e.getSource();
        if (StringUtils.equals(ctrl.getKey(), "cluster")) {
            // Clears tenants that may belong to the previously chosen cluster.
            this.getModel().setValue("tenant", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Other operations on this form pass through with no checks.
        if (!(source instanceof Save)) {
            return;
        }
        DynamicObject data = this.getModel().getDataEntity();
        String number = data.getString("number");
        if (StringUtils.isEmpty(number)) {
            // A UUID string is 36 characters including hyphens, and only the first 30 are kept as
            // the generated number.
            data.set("number", UUID.randomUUID().toString().substring(0, 30));
        }
        try {
            // The checks run in order: name uniqueness, unbinding of referenced tenants, tenants
            // that already have a key, then fields by type; the first exception's message is the
            // one shown.
            this.validate(data);
            // 构造时校验加密实现类
            new KmsHelper(data);
        } catch (ClassNotFoundException e) {
            String encrypt = data.getString("encrypt");
            this.getView().showTipNotification(String.format("未找到算法[%s]对应的加密实现类", encrypt), 4000);
            args.setCancel(true);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage(), 4000);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Object source = args.getSource();
        if (!(source instanceof Save)) {
            return;
        }
        DynamicObject kms = this.getModel().getDataEntity();
        String msg = String.format("密钥[%s]保存成功！", kms.get("name"));
        // The message uses the saved name and is logged under the mc_kms_entity entity only after
        // Save.
        Tools.addLog("mc_kms_entity", "保存密钥", msg);
    }

    private void validate(DynamicObject data) throws Exception {
        long id = data.getLong("id");
        String name = data.getString("name");
        if (KmsService.exists(id, name)) {
            throw new Exception("该主密钥名称已存在，请先修改再保存");
        }
        DynamicObjectCollection tenants = data.getDynamicObjectCollection("tenant");
        // Tenant ids are joined in collection order, so tenants 101 and 202 give "101,202"; a null
        // collection gives "", which checkTenant reads as keeping no tenants.
        String tenantIds = Objects.isNull(tenants) ? "" : tenants.stream().map(x -> x.getString("fbasedataid_id")).collect(Collectors.joining(","));
        // Runs even when the list is empty, so removing every tenant from a key in use is caught
        // as well.
        checkTenant(id, tenantIds); // 检查移除的租户是否有被引用
        if (Objects.nonNull(tenants) && !tenants.isEmpty()) {
            List<String> tenantNumbers = KmsService.getExistsKmsTenants(id, tenantIds);
            if (!tenantNumbers.isEmpty()) {
                throw new Exception(String.format("租户[%s]已有启用的主密钥，请确认", String.join("、", tenantNumbers)));
            }
        }
        int type = data.getInt("type");
        // Type codes other than 1, 2 and 3 pass without any field checks.
        switch (type) {
            case TYPE_COSMIC:
                String encrypt = data.getString("encrypt");
                DynamicObject mode = data.getDynamicObject("mode");
                if (StringUtils.isEmpty(encrypt) || Objects.isNull(mode)) {
                    throw new Exception("请配置加密算法及加密模式");
                }
                break;
            case TYPE_CUSTOM:
                boolean agreed = data.getBoolean(FIELD_AGREEMENT);
                if (!agreed) {
                    throw new Exception("请勾选“我已仔细阅读自定义密钥参考文档”");
                }
                String customConfig = data.getString(FIELD_CUSTOM_CONFIG);
                String kmsImpl = data.getString(FIELD_KMS_IMPL);
                if (StringUtils.isEmpty(customConfig) || StringUtils.isEmpty(kmsImpl)) {
                    throw new Exception("请配置自定义加解密参数及密钥管理器实现类");
                }
                break;
            case TYPE_IMPORT:
                String keyFile = data.getString(FIELD_KEY_FILE);
                if (StringUtils.isEmpty(keyFile)) {
                    throw new Exception("请上传从其他环境引出的密钥文件");
                }
                break;
            default:
                break;
        }
    }

    private void setType(Object type) {
        // Accepts an Integer or a numeric string, since the value goes through String.valueOf
        // before parsing: 2 or "2" both give 2.
        int status = Integer.parseInt(String.valueOf(type));
        boolean isCosmicType = TYPE_COSMIC == status;
        boolean isCustomType = TYPE_CUSTOM == status;
        boolean isImportType = TYPE_IMPORT == status;
        this.getView().setVisible(isCosmicType, "encrypt", "mode");
        // 您可以自定义密钥导入，导入前请仔细阅读参考文档。
        this.getView().setVisible(isCustomType, PANEL_TIPS);
        // 要求上传从其他环境引出的主密钥文件
        this.getView().setVisible(isImportType, FIELD_KEY_FILE);
    }

    private void setAgreement(Object agreement) {
        // The value is cast directly to Boolean, so the caller must pass the checkbox value
        // itself.
        this.getView().setVisible((Boolean) agreement, FIELD_CUSTOM_CONFIG, FIELD_KMS_IMPL);
    }

    private void setClusterEnable() {
        boolean hasUsed = this.checkKmsHasUsed();
        // A key that already has data keys is bound to its cluster, so the field is disabled and
        // cannot be changed.
        this.getView().setEnable(!hasUsed, "cluster");
    }

    private boolean checkKmsHasUsed() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isFromDb = dataEntity.getDataEntityState().getFromDatabase();
        // Records not loaded from the database have no stored id or data keys, so the service
        // lookup is skipped.
        if (!isFromDb) { // 新建主密钥，不需要检查
            return false;
        }
        long pkId = DynamicObjectUtils.getPkValue(dataEntity);
        return KmsService.existsDataKey(pkId);
    }

    private void checkTenant(long pkId, String tenantIds) throws Exception {
        // Keys that are not in use can drop tenants freely.
        boolean hasUsed = this.checkKmsHasUsed();
        if (!hasUsed) { // 未被使用的主密钥，不需要检查
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT T1.FID, T3.FNUMBER FROM T_MC_KMS T1 ");
        sql.append(" INNER JOIN T_MC_KMS_TENANT T2 ON T2.FID = T1.FID ");
        sql.append(" INNER JOIN T_MC_TENANTS T3 ON T3.FID = T2.FBASEDATAID ");
        // The stored tenants of this key are joined and those still kept on the form are excluded,
        // so the result is the tenants being removed. With ids ["101","202"], the WHERE becomes
        // "T3.FID NOT IN (?,?) AND T1.FID = ?" with params [101, 202, pkId]; with no ids it is
        // "T1.FID = ?", so every stored tenant counts as removed.
        String[] ids = StringUtils.isEmpty(tenantIds) ? new String[0] : tenantIds.split(",");
        String placeholders = String.join(",", Collections.nCopies(ids.length, "?"));
        String notIn = ids.length == 0 ? "" : String.format("T3.FID NOT IN (%s) AND ", placeholders);
        sql.append(String.format(" WHERE %sT1.FID = ?", notIn));

        List<Object> paramList = new ArrayList<>(ids.length + 1);
        for (String tenantId : ids) {
            // A non-numeric id throws NumberFormatException here, which beforeDoOperation shows as
            // a notification before cancelling the save.
            paramList.add(Long.valueOf(tenantId.trim()));
        }
        paramList.add(pkId);
        Object[] params = paramList.toArray();

        List<String> tenantNumbers = new ArrayList<>(10);
        // try-with-resources closes the DataSet, including when the exception below is thrown
        // inside the block.
        try (DataSet data = DB.queryDataSet("kms", DBRoute.base, sql.toString(), params)) {
            if (Objects.nonNull(data) && !data.isEmpty()) {
                for (Row datum : data) {
                    String number = datum.getString("FNUMBER");
                    if (StringUtils.isNotBlank(number)) {
                        tenantNumbers.add(number);
                    }
                }
            }
            if (!tenantNumbers.isEmpty()) {
                throw new Exception(String.format("密钥在[%s]租户已被引用，无法解除绑定。", String.join("、", tenantNumbers)));
            }
        }
    }
}
