/*
 * Drives a list of master keys: it shows each key's tenant numbers and pending-deletion date,
 * colours the status column, and runs single-row status changes from the toolbar. itemClick checks
 * the selected key's current status and then asks for confirmation, with the button key as the
 * callback id. For scheduled deletion it opens a modal form instead. confirmCallBack then reloads
 * the same selected row, writes the new status, saves it, logs the result and refreshes the list.
 * The allowed moves are: disabled to enabled, enabled to disabled, enabled or disabled to
 * archived, archived to disabled, and scheduled-deleted to disabled.
 */
package kd.bos.mc.kms;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * <p>主密钥列表插件</p>
 */
public class KmsListPlugin extends AbstractListPlugin {

    /**
     * Control keys for the list grid and its toolbar; toolbar clicks only reach itemClick because
     * registerListener subscribes to TOOLBAR.
     */
    private final static String BILL_LIST = "billlistap";
    private final static String TOOLBAR = "toolbarap";

    /**
     * Toolbar item keys, reused as confirm callback ids so confirmCallBack can tell which action
     * was confirmed.
     */
    private final static String BUTTON_ENABLE = "enablekey";
    private final static String BUTTON_DISABLE = "disablekey";
    private final static String BUTTON_DELETE = "deletekey";
    private final static String BUTTON_UN_DELETE = "undeletekey";
    private final static String BUTTON_ARCHIVE = "archivekey";
    private final static String BUTTON_UN_ARCHIVE = "unarchivekey";

    /**
     * Status column key, used both to read the stored status and as the field that gets coloured.
     */
    private final static String FIELD_STATUS = "keystatus";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TOOLBAR);
    }

    /**
     * Runs before page rows are packaged; one batched tenant lookup for all ids on the page avoids
     * a query per row.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        Set<Long> ids = pageData.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] kmsTenants = KmsService.getKmsTenants(ids);
        Map<Long, String> tenantInfo = new HashMap<>(kmsTenants.length);

        for (DynamicObject kms : kmsTenants) {
            DynamicObjectCollection tenants = kms.getDynamicObjectCollection("tenant");
            String numbers = StringUtils.getEmpty();
            if (tenants != null && !tenants.isEmpty()) {
                // Rows whose second property is null are skipped; the rest are joined by number,
                // so tenants "A" and "B" give "A;B".
                numbers = tenants.stream().filter(x -> x.get(1) != null).map(x -> x.getDynamicObject(1).getString("number")).collect(Collectors.joining(";"));
            }
            // A key with no tenant rows maps to the empty string.
            tenantInfo.put(kms.getLong("id"), numbers);
        }

        for (DynamicObject data : pageData) {
            // Ids missing from the tenant result get null here, since the map has no entry for
            // them.
            data.set("keyfile", tenantInfo.get(data.getLong("id")));
            KmsCmkStatus status = KmsCmkStatus.get(data.getInt("keystatus"));
            // Only scheduled-deleted rows that have a delete time get a display note naming the
            // date of permanent deletion.
            if (KmsCmkStatus.DELETED == status && Objects.nonNull(data.get("deletetime"))) {
                Date deleteTime = data.getDate("deletetime");
                String note = String.format("将于%s彻底删除", DateUtils.getDate(deleteTime));
                data.set("note", note);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection rows = billList.getCurrentListAllRowCollection();
        // Maps primary key to grid row key, so styles can target rows by their position in the
        // list.
        Map<Long, Integer> idIndexMap = new HashMap<>(rows.size());
        for (ListSelectedRow row : rows) {
            Long id = (Long) row.getPrimaryKeyValue();
            idIndexMap.put(id,row.getRowKey());
        }
        DynamicObjectCollection kmsList = KmsService.getKms(idIndexMap.keySet());
        List<CellStyle> styles = new ArrayList<>();
        Map<KmsCmkStatus, String> colorMap = getStatusColorMap();
        for (DynamicObject kms : kmsList) {
            long id = kms.getLong("id");
            Integer index = idIndexMap.get(id);
            // Records returned for ids not on the current page are skipped.
            if (Objects.isNull(index)){
                continue;
            }
            KmsCmkStatus status = KmsCmkStatus.get(kms.getInt(FIELD_STATUS));
            CellStyle style = new CellStyle();
            style.setRow(index);
            style.setFieldKey(FIELD_STATUS);
            // The colour comes from the status, for example ARCHIVED on row key 3 gives orange on
            // row 3; a status absent from the map gets a null colour.
            style.setForeColor(colorMap.get(status));
            styles.add(style);
        }
        billList.setCellStyle(styles);
        Map<String, Object> listStyle = new HashMap<>(1);
        // Sets the list's ismul metadata to false after binding.
        listStyle.put("ismul", false);
        this.getView().updateControlMetadata(BILL_LIST, listStyle);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected, a click does nothing and shows no message.
        if (selectedRows.isEmpty()) {
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification("不允许批量操作，请选中一项执行");
            return;
        }
        Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
        // Status is read from a fresh load of the record, not from the grid, so the check uses the
        // stored value.
        DynamicObject kms = KmsService.getKms(id);
        String name = kms.getString("name");
        KmsCmkStatus status = KmsCmkStatus.get(kms.getInt(FIELD_STATUS));
        String key = evt.getItemKey();
        switch (key) {
            case BUTTON_ENABLE:
                if (KmsCmkStatus.DISABLED != status) {
                    this.getView().showTipNotification("只有“已禁用”状态才能启用");
                    return;
                }
                // Enabling is refused while any tenant of this key already has another enabled
                // master key; their numbers are listed, joined by "、".
                List<String> tenantNumbers = KmsService.getExistsEnabledTenants(kms);
                if (!tenantNumbers.isEmpty()){
                    this.getView().showTipNotification(String.format("租户[%s]已有启用的主密钥，请确认",String.join("、",tenantNumbers)));
                    return;
                }
                this.getView().showConfirm(String.format("确认启用密钥[%s]？", name), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;
            case BUTTON_DISABLE:
                if (KmsCmkStatus.ENABLED != status) {
                    this.getView().showTipNotification("只有“已启用”状态才能禁用");
                    return;
                }
                this.getView().showConfirm(String.format("确认禁用密钥[%s]？", name), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;
            case BUTTON_DELETE:
                if (KmsCmkStatus.DISABLED != status && KmsCmkStatus.ARCHIVED != status) {
                    this.getView().showTipNotification("只有“已禁用”或“已归档”状态才能计划删除");
                    return;
                }
                // Scheduled deletion is refused while working keys under this master key are
                // referenced; otherwise the mc_kms_delete modal gets the id and handles the rest,
                // so no confirm is shown here.
                if (KmsService.existsDataKey(id)){
                    this.getView().showTipNotification("该主密钥下已有工作密钥被引用，无法执行计划删除");
                    return;
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("mc_kms_delete");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setCustomParam("id", id);
                this.getView().showForm(fsp);
                break;
            case BUTTON_UN_DELETE:
                if (KmsCmkStatus.DELETED != status) {
                    this.getView().showTipNotification("只有“计划删除”状态才能取消删除");
                    return;
                }
                this.getView().showConfirm(String.format("确认取消删除密钥[%s]？", name), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;
            case BUTTON_ARCHIVE:
                // Archiving is allowed from exactly two states, enabled and disabled.
                if (!ArrayUtils.contains(new KmsCmkStatus[]{KmsCmkStatus.ENABLED, KmsCmkStatus.DISABLED}, status)) {
                    this.getView().showTipNotification("只有“已启用/已禁用”状态才能归档");
                    return;
                }
                this.getView().showConfirm(String.format("确认归档密钥[%s]？", name), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;
            case BUTTON_UN_ARCHIVE:
                if (KmsCmkStatus.ARCHIVED != status) {
                    this.getView().showTipNotification("只有“已归档”状态才能取消归档");
                    return;
                }
                this.getView().showConfirm(String.format("确认取消归档密钥[%s]？", name), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Any answer other than Yes leaves the record untouched.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }
        BillList billList = this.getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Takes the first selected row, which relies on the selection being the same single row
        // that itemClick checked.
        Long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject data = KmsService.getKms4Save(id);
        String operation = StringUtils.getEmpty();
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case BUTTON_ENABLE:
                data.set(FIELD_STATUS, KmsCmkStatus.ENABLED.getStatus());
                operation = "启用密钥";
                break;
            case BUTTON_DISABLE:
                data.set(FIELD_STATUS, KmsCmkStatus.DISABLED.getStatus());
                operation = "禁用密钥";
                break;
            case BUTTON_ARCHIVE:
                data.set(FIELD_STATUS, KmsCmkStatus.ARCHIVED.getStatus());
                operation = "密钥归档";
                break;
            case BUTTON_UN_ARCHIVE:
                // Unarchiving returns the key to disabled, not enabled, so it must be enabled
                // again explicitly.
                data.set(FIELD_STATUS, KmsCmkStatus.DISABLED.getStatus());
                operation = "取消归档";
                break;
            case BUTTON_UN_DELETE:
                data.set(FIELD_STATUS, KmsCmkStatus.DISABLED.getStatus());
                // 删除计划删除的调度作业和计划
                KmsDeleteFormPlugin.deleteHistoryPlan(data.getString("note"));
                data.set("note", StringUtils.getEmpty());
                operation = "取消删除";
                break;
        }
        String name = data.getString("name");
        try {
            // Save, log and notify happen in order; the refresh runs only when the save succeeds.
            SaveServiceHelper.save(new DynamicObject[]{data});
            String msg = String.format("密钥[%s]执行%s成功！", name, operation);
            Tools.addLog("mc_kms_entity", operation, msg);
            this.getView().showSuccessNotification(msg);
            this.getView().invokeOperation("refresh");
        } catch (Exception ex) {
            // On failure the exception message goes to the log and the user only sees a pointer to
            // it.
            Tools.addLog("mc_kms_entity", operation, ex.getMessage());
            this.getView().showErrorNotification(String.format("密钥[%s]执行%s失败，请查看日志。", name, operation));
        }
    }

    /**
     * 颜色映射关系
     *
     * @return 颜色映射关系
     */
    private static Map<KmsCmkStatus, String> getStatusColorMap() {
        // A new map is built on each call; the four statuses each get one colour.
        Map<KmsCmkStatus, String> colorMap = new HashMap<>(4);
        colorMap.put(KmsCmkStatus.ENABLED, "green");
        colorMap.put(KmsCmkStatus.DISABLED, "red");
        colorMap.put(KmsCmkStatus.ARCHIVED, "orange");
        colorMap.put(KmsCmkStatus.DELETED, "gray");
        return colorMap;
    }

}
